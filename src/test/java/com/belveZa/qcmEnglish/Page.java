package com.belveZa.qcmEnglish;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;

import quizserver.QuizServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the web page: starts the quiz server stand-in, launches MainActivity, points the plugin's settings at the
 * stand-in and makes the page's calls to MainApi as Cordova creates it.
 */
class Page {
    private static QuizServer server;

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final CordovaWebView webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    private MainApi plugin;

    Page() throws Exception {
        if (server == null) {
            server = new QuizServer(Paths.get("stubs/server/quizzes.json"));
        }
        webView.getPreferences().set("ApiUrl", server.getUrl());
        webView.getPreferences().set("OnlineCheckHost", "127.0.0.1");
        webView.getPreferences().set("OnlineCheckPort", server.getPort());
    }

    MainApi plugin() {
        if (plugin == null) {
            plugin = (MainApi) webView.getPluginManager().getPlugin("MainApi");
        }
        return plugin;
    }

    /**
     * Calls the action and handles what it returns or throws as Cordova's PluginManager.exec does; answers the
     * plugin's first reply ("error: " and its message when it fails), or null when there is none.
     */
    String call(String action, Object... args) throws JSONException {
        final PluginResult[] reply = {null};
        CallbackContext context = new CallbackContext("page", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                if (reply[0] == null) {
                    reply[0] = pluginResult;
                }
            }
        };
        try {
            if (!plugin().execute(action, new JSONArray(args), context)) {
                context.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (Exception e) {
            context.error(e.getMessage());
        }
        shadowOf(activity.getMainLooper()).idle();
        if (reply[0] == null) {
            return null;
        }
        return (reply[0].getStatus() == PluginResult.Status.OK.ordinal() ? "" : "error: ") + reply[0].getStrMessage();
    }

    /** The view that the activity shows: the web view, or the layout that the banner puts it in. */
    View content() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The last URL loaded into the web view, such as the plugin's javascript: calls. */
    String lastUrl() {
        return shadowOf((WebView) webView.getView()).getLastLoadedUrl();
    }
}
