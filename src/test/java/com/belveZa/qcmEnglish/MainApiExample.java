/*
 * Prints a walk-through of the page's calls to MainApi instead of asserting: consent, the quiz
 * list, one quiz, a score, the list again and a share. Each call goes through Page, and call()
 * logs the reply together with any new URL the plugin has loaded into the web view, since some
 * results reach the page as javascript: loads rather than as replies. Last it prints the share
 * chooser that was started and the shape of the activity's content.
 */
package com.belveZa.qcmEnglish;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the web page's calls to MainApi against the quiz server stand-in and prints what the page gets.
 * Run with: mvn -B test -Dtest=MainApiExample
 */
@RunWith(RobolectricTestRunner.class)
public class MainApiExample {
    private Page page;
    /**
     * The URL last printed; a load is printed only when the URL changes, so an identical
     * javascript: call repeated back to back shows once.
     */
    private String lastUrl;

    @Test
    public void playThePage() throws Exception {
        page = new Page();
        lastUrl = page.lastUrl();
        call("consentEU");
        String list = call("getDataList");
        // The first quiz's id drives the rest of the walk-through; getJSONObject(0) throws if the
        // list is empty.
        String id = new JSONArray(list).getJSONObject(0).getString("id");
        call("getDataQcm", id);
        call("setResultQcm", id, "8");
        call("getDataList");
        call("sharedAction", "English quiz", "I scored 8 on " + id, "https://example.org/quiz");

        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("started: " + chooser + " title=" + chooser.getStringExtra(Intent.EXTRA_TITLE));
        System.out.println("  sharing: " + share + " " + share.getExtras());
        System.out.println("content: " + describe(page.content()));
    }

    private String call(String action, Object... args) throws Exception {
        String reply = page.call(action, args);
        System.out.println(action + new JSONArray(args) + " -> reply: " + reply);
        if (page.lastUrl() != null && !page.lastUrl().equals(lastUrl)) {
            lastUrl = page.lastUrl();
            System.out.println("  page loads: " + lastUrl);
        }
        return reply;
    }

    /**
     * Renders a view tree as Name[child, child], e.g. LinearLayout(vertical)[SystemWebView,
     * AdView]; Cordova's own view groups are printed without their children.
     */
    private static String describe(View view) {
        String name = view.getClass().getSimpleName();
        if (view instanceof LinearLayout) {
            name += ((LinearLayout) view).getOrientation() == LinearLayout.VERTICAL ? "(vertical)" : "(horizontal)";
        }
        if (!(view instanceof ViewGroup) || view.getClass().getName().startsWith("org.apache.cordova")) {
            return name;
        }
        StringBuilder children = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            children.append(i > 0 ? ", " : "").append(describe(((ViewGroup) view).getChildAt(i)));
        }
        return name + "[" + children + "]";
    }
}
