/*
 * A Cordova plugin that backs a quiz web page: execute takes actions from JavaScript, fetches quiz
 * lists and questions by HTTP POST, keeps per-quiz scores in a local SQLite table, shares text and
 * runs the ad consent check. Results reach the page in one of two ways: through the
 * CallbackContext, or as JavaScript run in the web view with loadUrl on the UI thread. Network
 * actions first check the system network state and then make a TCP probe. A broadcast receiver
 * registered at initialize pushes online and offline calls to the page. Each ad request reads the
 * EU flag set by the consent check, and DataAdaptar, DbHelper, ServiceHandler and Note hold the
 * storage and HTTP code.
 */
package com.belveZa.qcmEnglish;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainApi extends CordovaPlugin {
    /**
     * Base address of the quiz API. initialize replaces it with the "ApiUrl" preference when that
     * is set, and execute appends the script path to it.
     */
    private String url = "http://www.quizapp.example";
    /**
     * Host and port that isOnline probes with a TCP connect. initialize can override both from
     * preferences.
     */
    private String onlineCheckHost = "8.8.8.8";
    private int onlineCheckPort = 53;
    /**
     * One HTTP helper shared by every request. Its response field is reset at the start of each
     * call.
     */
    private ServiceHandler service = new ServiceHandler();
    private String TAG = "MainAPI_TAG";
    /**
     * initialize overwrites both ad unit ids. The ad code only runs from execute, after
     * initialize, so it always uses the replacement values.
     */
    private String BANNER_ID = "ca-app-pub-3940256099942544/6300978111"; //test
    private String INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"; //test
    private AdView adView;
    private ViewGroup parentView;
    /**
     * Chooses where onAdLoaded puts the banner: index 0 puts it above the web view, appending puts
     * it below. Nothing in this class sets it to true.
     */
    private boolean bannerAtTop = false;
    /**
     * Vertical layout built around the web view when its parent is not already a LinearLayout, so
     * the banner can sit beside it.
     */
    private LinearLayout splitLayout = null;
    private boolean isTestingInterstitial = true;
    /**
     * Set from the consent update and read by buildAdRequest. It stays false until checkConsentUE
     * gets a successful update.
     */
    private boolean isEUArea = false;
    private InterstitialAd interstitialAd;
    private ConsentInformation consentInformation;
    private ConsentForm form;
    /**
     * Connectivity receiver. It is kept so checkInternetConnection registers it only once and
     * onStop can unregister it.
     */
    private BroadcastReceiver br;
    private AdRequest.Builder builder;
    /**
     * Created lazily on the first execute call, because the context is needed to open the
     * database.
     */
    private DataAdaptar dataAdaptar;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        BANNER_ID = "YOUR_BANNER_AD_UNIT_ID";
        INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
        // Each preference lookup falls back to the current field value when the key is absent from
        // the configuration.
        url = preferences.getString("ApiUrl", url);
        onlineCheckHost = preferences.getString("OnlineCheckHost", onlineCheckHost);
        onlineCheckPort = preferences.getInteger("OnlineCheckPort", onlineCheckPort);
        // Registering the receiver at plugin start means the page gets online and offline calls
        // even before it asks for data.
        checkInternetConnection();
    }

    /**
     * A connection counts as active only when the system reports a network that is connected or
     * connecting and the TCP probe also succeeds. The short-circuit || skips the probe, which
     * blocks for up to 1.5 s, whenever the system check already fails.
     */
    private boolean isConnectionActive(){

        ConnectivityManager connectionManager = (ConnectivityManager) cordova.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();

        if(networkInfo == null || !networkInfo.isConnectedOrConnecting() || !isOnline()){
            return false;
        }


        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The receiver is unregistered only when the activity is finishing. A stop caused by going
        // to the background keeps it registered, so it goes on receiving broadcasts.
        if(br != null && cordova.getActivity().isFinishing())
        {
            cordova.getContext().unregisterReceiver(br);
        }

    }


    private void checkInternetConnection() {
        // Guard against registering a second receiver, which would deliver every connectivity
        // broadcast twice.
        if(br == null) {
            br = new BroadcastReceiver() {

                public void onReceive(Context context, Intent intent) {

                    Bundle extras = intent.getExtras();

                    // Reads the NetworkInfo carried in the connectivity broadcast extras. Only
                    // State.CONNECTED counts as online; any other state, including CONNECTING, is
                    // reported as offline.
                    NetworkInfo info = extras.getParcelable("networkInfo");

                    NetworkInfo.State state = info.getState();
                    Log.d(TAG, info.toString() + " " + state.toString());
                    if (state == NetworkInfo.State.CONNECTED) {
                        sendResultToJavascript("connectionInternetOnline()");
                    } else {
                        sendResultToJavascript("connectionInternetOffline()");
                    }

                }
            };

            final IntentFilter filter = new IntentFilter();
            // CONNECTIVITY_ACTION fires on each change of the active network, so the page is told
            // about both losing and regaining the connection.
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            cordova.getContext().registerReceiver(br, filter);
        }
    }

    private void callPreloadFunctionJavascript() {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:preload()");
            }
        });
    }

    /**
     * The argument is raw JavaScript appended after "javascript:", so callers pass a full
     * expression such as "displayResult([...]);". loadUrl has to run on the UI thread, so the call
     * is posted and returns before the script runs.
     */
    private void sendResultToJavascript(final String result) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:"+result);
            }
        });
    }

    /**
     * Starts as true and becomes false when the connect throws any IOException, whether from a
     * timeout, a refused connection or an unreachable host.
     */
    private boolean isOnline() {
        boolean res = true;

        try {
            Socket socket = new Socket();
            // Connect timeout in milliseconds. It bounds how long the calling thread blocks.
            int timeout = 1500;
            SocketAddress socketAddress = new InetSocketAddress(onlineCheckHost, onlineCheckPort);
            socket.connect(socketAddress, timeout);
            // The socket only proves the host is reachable, so it is closed straight away and
            // nothing is sent.
            socket.close();
        } catch (IOException e) {
            res = false;
        }

        return res;
    }

    /*Creates the banner once and places it next to the web view when it has loaded*/
    private void adBanner() {
        Log.e("BANNER ID",BANNER_ID);
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The AdView is built only once. Later calls do nothing here, so the banner is
                // neither reloaded nor re-placed by them.
                if (adView == null) {
                    adView = new AdView(cordova.getActivity());
                    adView.setAdUnitId(BANNER_ID);
                    adView.setAdListener(new AdListener() {
                        // Captured when the listener is created. onAdLoaded and onAdClosed then
                        // work on this same view.
                        View mainView = getWebView();

                        @Override
                        public void onAdLoaded() {
                            Log.w("AdMob", "BannerAdLoaded");
                            if (mainView == null) {
                                Log.e("GenericAdPlugin", "Error: could not get main view");
                                return;
                            }

                            // Get WebView parent
                            parentView = (ViewGroup) mainView.getParent();

                            // If parent is not a LinearLayout
                            if (!(parentView instanceof LinearLayout)) {

                                // Remove WebView from its parent
                                parentView.removeView(mainView);

                                // Create new LinearLayout
                                splitLayout = new LinearLayout(cordova.getActivity());
                                // Vertical orientation stacks the banner and the web view one
                                // above the other.
                                splitLayout.setOrientation(LinearLayout.VERTICAL);

                                // Define layout
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0F);
                                // The wrapper gets weight 0, while the web view below gets weight
                                // 1, so the web view takes whatever height the banner leaves.
                                splitLayout.setLayoutParams(lp);

                                // Add WebView to LinearLayout
                                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
                                mainView.setLayoutParams(lp2);
                                splitLayout.addView(mainView);

                                // Set ContentView
                                cordova.getActivity().setContentView(splitLayout);

                                // WebView's parent is now LinearLayout
                                parentView = splitLayout;
                            }

                            // A view can have only one parent, and adding it to a second one
                            // throws IllegalStateException. The banner is detached from any
                            // earlier parent first.
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                            }

                            // Add AdView to layout
                            if (bannerAtTop) {
                                parentView.addView(adView, 0);
                            } else {
                                parentView.addView(adView);
                            }

                            // Raises the layout above its siblings and asks for a new layout pass,
                            // so the newly added banner is measured and drawn.
                            parentView.bringToFront();
                            parentView.requestLayout();
                            adView.setVisibility(View.VISIBLE);
                            // Gives focus back to the web view, so keyboard and touch focus do not
                            // stay on the banner.
                            mainView.requestFocus();

                        }

                        @Override
                        public void onAdClosed() {

                            // parentView is still null when no ad has loaded yet, so the web
                            // view's current parent is used instead.
                            if (parentView == null) {
                                parentView = (ViewGroup) mainView.getParent();
                            }

                            parentView.removeView(adView);
                        }

                        @Override
                        public void onAdOpened() {
                        }
                    });
                    // The size and unit id must be set before loadAd, so they are set ahead of the
                    // request.
                    adView.setAdSize(AdSize.SMART_BANNER);
                    // Create an ad request
                    AdRequest adRequest = buildAdRequest();
                    adView.loadAd(adRequest);
                }
            }
        });
    }

    /**
     * Calls getView() by reflection on the Cordova web view to get the Android View it draws into.
     * If the method is missing or the call throws, it falls back to casting the web view object
     * itself to View.
     */
    private View getWebView() {
        try {
            Class<?> systemWebViewClass = webView.getClass();
            Method getViewMethod = systemWebViewClass.getMethod("getView");
            return (View) getViewMethod.invoke(webView);
        } catch (Exception e) {
            return (View) webView;
        }
    }

    /**
     * Each call creates and loads a new InterstitialAd, replacing the one held before. getDataList
     * calls it on every request made while online.
     */
    private void loadInterstitiel() {
        Log.e("INTERSTITIAL ID",INTERSTITIAL_ID);

        cordova.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd = new InterstitialAd(cordova.getActivity());
                        interstitialAd.setAdUnitId(INTERSTITIAL_ID);
                        interstitialAd.loadAd(buildAdRequest());
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                            }

                            @Override
                            public void onAdOpened() {
                            }

                            @Override
                            public void onAdLeftApplication() {
                            }

                            @Override
                            public void onAdFailedToLoad(int i) {
                            }

                            @Override
                            public void onAdClosed() {
                                // Reloads after the ad is closed, so another ad can be ready for
                                // the next showInterstitial.
                                interstitialAd.loadAd(buildAdRequest());
                            }
                        });
                    }
                });
    }

    /**
     * Returns without doing anything until loadInterstitiel has created an ad. Otherwise show is
     * posted to the UI thread, as the ads library requires.
     */
    private void showInterstitial() {
        Activity mainActivity = this.cordova.getActivity();
        if (interstitialAd == null) {
            return;
        }

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                interstitialAd.show();
            }
        });
    }

    /**
     * Asks the consent library for an update for the publisher id. On success it records whether
     * the user is in the EEA or the location is unknown, answers the page with "true" or "false",
     * and then acts on the status. For UNKNOWN inside the EEA it builds the consent form and loads
     * it; the form shows once loading finishes.
     */
    private void checkConsentUE(final CallbackContext callbackContext) {
        consentInformation = ConsentInformation.getInstance(cordova.getContext());
        String[] publisherIds = {"YOUR_PUBLISHER_ID"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                // User's consent status successfully updated.
                isEUArea = consentInformation.isRequestLocationInEeaOrUnknown();
                // The page is answered before any form is shown, so it gets the EU flag without
                // waiting for the user's choice.
                callbackContext.success(String.valueOf(isEUArea));

                switch (consentStatus) {
                    case PERSONALIZED:
                        // The PERSONALIZED and NON_PERSONALIZED branches store the status just
                        // reported, and buildAdRequest reads it back later.
                        ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                        break;
                    case NON_PERSONALIZED:
                        ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        break;
                    case UNKNOWN:
                        // Asks the library again through a fresh getInstance rather than reusing
                        // isEUArea.
                        if (ConsentInformation.getInstance(cordova.getContext()).isRequestLocationInEeaOrUnknown()) {
                            URL privacyUrl = null;
                            try {
                                privacyUrl = new URL("http://www.quizapp.example/privacy_policy_Learn_More_Languages(LML).html");
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                            // The form offers both personalized and non-personalized options.
                            // privacyUrl stays null if the URL above fails to parse.
                            form = new ConsentForm.Builder(cordova.getContext(), privacyUrl)
                                    .withListener(new ConsentFormListener() {
                                        @Override
                                        public void onConsentFormLoaded() {
                                            // Consent form loaded successfully.
                                            Log.e("AdMob", "Consent EU Show");
                                            // Loading finishes through a listener callback, so
                                            // showing the form is posted to the UI thread.
                                            cordova.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showForm();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onConsentFormOpened() {
                                            // Consent form was displayed.
                                        }

                                        @Override
                                        public void onConsentFormClosed(
                                                ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                                            // Consent form was closed.
                                            Log.d("TTTX", "Form===>" + ConsentInformation.getInstance(cordova.getContext()).getConsentStatus());
                                        }

                                        @Override
                                        public void onConsentFormError(String errorDescription) {
                                            // Consent form error.
                                        }

                                    })
                                    .withPersonalizedAdsOption()
                                    .withNonPersonalizedAdsOption()
                                    .build();

                            // Loading is asynchronous, and onConsentFormLoaded then calls
                            // showForm.
                            form.load();
                        } else {
                            Log.d("TTTX", "UNKNOWN ELSE");
                            // Outside the EEA an UNKNOWN status is stored as it is, and no form is
                            // built.
                            ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.UNKNOWN);
                        }

                        break;
                }
            }

            // Shows the form only when it was built. A null form is logged twice: once at the
            // check and once in the else branch.
            private void showForm() {
                if (form == null) {
                    Log.d(TAG, "Consent form is null");
                }
                if (form != null) {
                    Log.d(TAG, "Showing consent form");
                    form.show();
                } else {
                    Log.d(TAG, "Not Showing consent form");
                }
            }

            // On failure the page gets the current isEUArea, which is false unless an earlier
            // update succeeded.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                callbackContext.success(String.valueOf(isEUArea));
            }
        });
    }

    private Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        // The "npa" extra set to "1" tells the AdMob adapter to ask for non-personalized ads.
        extras.putString("npa", "1");
        return extras;
    }

    private AdRequest buildAdRequest() {
        AdRequest adRequest;
        if (isEUArea && ConsentInformation.getInstance(cordova.getContext()).getConsentStatus().toString() == "NON_PERSONALIZED") {
            // This branch depends on isEUArea together with the stored consent status, and
            // attaches the npa extras bundle.
            adRequest = new AdRequest
                    .Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                    .build();
        } else {
            // Plain request with no extras. It is always used while isEUArea is still false.
            adRequest = new AdRequest.Builder().build();
        }

        return adRequest;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The adapter opens the database in its constructor, so the first action of any kind
        // creates the database file.
        if (dataAdaptar == null) {
            dataAdaptar = new DataAdaptar(cordova.getContext());
        }

        if (action.equals("getDataList")) {

            // When offline, this action never answers the callback. It calls
            // connectionInternetOffline on the page instead.
            if(isConnectionActive()) {
                // Each list request creates a new interstitial. The banner is built only on the
                // first call.
                loadInterstitiel();
                adBanner();
                // The request is form-encoded: action=getList and pk set to the app package name.
                List<NameValuePair> pairs = new ArrayList<>(2);
                pairs.add(new BasicNameValuePair("action", "getList"));
                pairs.add(new BasicNameValuePair("pk", cordova.getActivity().getPackageName()));
                JSONArray jsonArray = new JSONArray(service.makeServiceCall(url + "/api_qcmEnglish.php", ServiceHandler.POST, pairs));

                // Each item gets a "released" field. It holds the check-mark image HTML when any
                // score is stored for that id, and an empty string otherwise. For example, an item
                // with id 3 that has one saved row gets the image.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    Log.d("TTTX",jsonObject.get("id")+" "+dataAdaptar.itemExist(jsonObject.get("id").toString()));
                    if (dataAdaptar.itemExist(jsonObject.get("id").toString())) {
                        jsonObject.put("released", "<img src='./img/check.png' />");
                    } else {
                        jsonObject.put("released", "");
                    }
                }

                callbackContext.success(jsonArray.toString());
            }else {

                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:connectionInternetOffline()");
                    }
                });

            }

            return true;
        }

        if (action.equals("getDataQcm")) {

            if(isConnectionActive()) {
                // The interstitial is shown before the questions are fetched. It does nothing
                // until a getDataList call has created one.
                showInterstitial();
                // args[0] is the quiz id. It is sent to the server and also used to look up local
                // scores.
                String id = args.getString(0);

                List<NameValuePair> pairs = new ArrayList<>(3);
                pairs.add(new BasicNameValuePair("action", "getDataQcm"));
                pairs.add(new BasicNameValuePair("pk", cordova.getActivity().getPackageName()));
                pairs.add(new BasicNameValuePair("id", id));
                JSONArray jsonArrayQcm = new JSONArray(service.makeServiceCall(url + "/api_qcmEnglish.php", ServiceHandler.POST, pairs));

                pairs.clear();
                /*Start get note*/
                JSONArray jsonArrayNote = new JSONArray();
                // Local scores come back highest score first, as getSelectData orders them.
                for (Note note :
                        dataAdaptar.getSelectData(id)) {
                        JSONObject jsonObject=new JSONObject();
                        jsonObject.put("id", note.idQcm);
                        jsonObject.put("date", note.date);
                        jsonObject.put("score", note.score);
                        jsonArrayNote.put(jsonObject);
                }
                // Returns two JSON arrays joined by "|": the server's questions, then local notes
                // such as [{"id":3,"date":"dd-MM-yyyy","score":8}]. The page has to split them.
                callbackContext.success(jsonArrayQcm.toString()+"|"+jsonArrayNote.toString());
            }else {
                sendResultToJavascript("connectionInternetOffline()");
            }
            return true;
        }

        // args[0] is the quiz id and args[1] the score. Both are parsed as ints, so text that is
        // not a number throws NumberFormatException. The answer goes to the page through
        // displayResult, and the callback is never answered.
        if (action.equals("setResultQcm")) {
            Note note = new Note();
            note.idQcm=Integer.parseInt(args.getString(0));
            // Stores only the day, in dd-MM-yyyy form, so two results on the same day have equal
            // dates.
            note.date= DateFormat.format("dd-MM-yyyy", new Date()).toString();
            note.score=Integer.parseInt(args.getString(1));
            dataAdaptar.insertResult(note);
            JSONArray jsonArrayNote = new JSONArray();
            // Reads the quiz's scores back after the insert, so the page sees the list as
            // insertResult left it, including any replaced low score.
            for (Note n:dataAdaptar.getSelectData(String.valueOf(note.idQcm))) {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("id", n.idQcm);
                jsonObject.put("date", n.date);
                jsonObject.put("score", n.score);
                jsonArrayNote.put(jsonObject);
            }
            sendResultToJavascript("displayResult("+jsonArrayNote.toString()+");");
            return true;
        }

        if (action.equals("sharedAction")) {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // args[0] becomes the subject, and args[1] and args[2] are joined by a newline to form
            // the body.
            String postValue = args.getString(1)+"\n"+args.getString(2);
            intent.putExtra(Intent.EXTRA_SUBJECT, args.getString(0));
            intent.putExtra(Intent.EXTRA_TEXT, postValue);
            cordova.getActivity().startActivity(Intent.createChooser(intent, "Choose sharing method"));

            return true;
        }

        if (action.equals("consentEU")) {
            // Clears any stored consent choice before asking for an update.
            ConsentInformation.getInstance(cordova.getContext()).setConsentStatus(ConsentStatus.UNKNOWN);
            checkConsentUE(callbackContext);

            return true;
        }

        // Any other action goes to CordovaPlugin.execute, which returns false so Cordova reports
        // the action as invalid.
        return super.execute(action, args, callbackContext);
    }

    /**
     * Wraps one writable database that is opened in the constructor and kept for the adapter's
     * lifetime. Its queries build Note objects from the notes table.
     */
    public class DataAdaptar {

        private DbHelper mDbHelper;
        private SQLiteDatabase db;

        public DataAdaptar(Context context) {
            mDbHelper = new DbHelper(context);
            db = mDbHelper.getWritableDatabase();
        }

        /**
         * The row id is left out, so SQLite assigns it.
         */
        private void insertRow(Note note) {
            ContentValues values = new ContentValues();
            values.put(DbHelper.Notes.COLUMN_NAME_IDQCM, note.idQcm);
            values.put(DbHelper.Notes.COLUMN_NAME_DATE, note.date);
            values.put(DbHelper.Notes.COLUMN_NAME_SCORE, note.score);
            db.insert(DbHelper.Notes.TABLE_NAME, null, values);
        }

        /**
         * Keeps at most five rows per quiz. Under five, a new row is added. At five or more, the
         * last row of the score-descending list, which is the lowest score, gets the new score
         * only when the new one is higher, and its date is left unchanged. For example, with
         * 9,8,7,6,5 stored, a 6 gives 9,8,7,6,6 and a 4 stores nothing.
         */
        public void insertResult(Note note) {
            if (itemExist(String.valueOf(note.idQcm))) {
                List<Note> notes = getSelectData(String.valueOf(note.idQcm));
                if (notes.size() >= 5) {
                    Note noteOrigin = notes.get(notes.size() - 1);
                    if (note.score > noteOrigin.score) {
                        db.execSQL("UPDATE " + DbHelper.Notes.TABLE_NAME + " SET score = " + note.score + " where id='" + noteOrigin.id + "'");
                    }
                } else {
                    insertRow(note);
                }
            } else {
                insertRow(note);
            }

        }

        /**
         * Takes selectionArgs before selection, the opposite of SQLiteDatabase.query, so callers
         * must follow this wrapper's order. There is no grouping or having.
         */
        private Cursor getData(String tableName, String[] columns, String[] selectionArgs, String selection, String order) {
            return db.query(tableName, columns, selection, selectionArgs, null, null, order);
        }

        /**
         * All rows of the notes table, newest first, since ids grow with each insert.
         */
        public ArrayList<Note> getAllData() {
            Cursor cursor = getData(DbHelper.Notes.TABLE_NAME, new String[]{
                    DbHelper.Notes.COLUMN_NAME_ID,
                    DbHelper.Notes.COLUMN_NAME_IDQCM,
                    DbHelper.Notes.COLUMN_NAME_DATE,
                    DbHelper.Notes.COLUMN_NAME_SCORE
            }, null, null, DbHelper.Notes.COLUMN_NAME_ID + " DESC");

            ArrayList<Note> list = new ArrayList<Note>();
            while (cursor.moveToNext()) {
                Note note = new Note();
                note.id = cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.Notes.COLUMN_NAME_ID));
                note.idQcm = cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.Notes.COLUMN_NAME_IDQCM));
                note.date = cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.Notes.COLUMN_NAME_DATE));
                note.score = cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.Notes.COLUMN_NAME_SCORE));

                list.add(note);
            }

            cursor.close();
            return list;
        }

        /**
         * Rows of one quiz, matched through a bound "?" argument and ordered by score, highest
         * first. Returns an empty list when the quiz has no rows.
         */
        public ArrayList<Note> getSelectData(String idQcm) {
            Cursor cursor = getData(DbHelper.Notes.TABLE_NAME, new String[]{
                    DbHelper.Notes.COLUMN_NAME_ID,
                    DbHelper.Notes.COLUMN_NAME_IDQCM,
                    DbHelper.Notes.COLUMN_NAME_DATE,
                    DbHelper.Notes.COLUMN_NAME_SCORE
            }, new String[]{idQcm}, DbHelper.Notes.COLUMN_NAME_IDQCM + " = ?", DbHelper.Notes.COLUMN_NAME_SCORE + " DESC");

            ArrayList<Note> list = new ArrayList<Note>();

            while (cursor.moveToNext()) {
                Note note = new Note();
                note.id = cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.Notes.COLUMN_NAME_ID));
                note.idQcm = cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.Notes.COLUMN_NAME_IDQCM));
                note.date = cursor.getString(cursor.getColumnIndexOrThrow(DbHelper.Notes.COLUMN_NAME_DATE));
                note.score = cursor.getInt(cursor.getColumnIndexOrThrow(DbHelper.Notes.COLUMN_NAME_SCORE));

                list.add(note);
            }

            cursor.close();
            return list;
        }

        /**
         * Runs the full getSelectData query and only checks whether any row came back.
         */
        public boolean itemExist(String idQcm) {
            List<Note> list = getSelectData(idQcm);
            return list.size() > 0;
        }

    }

    private class DbHelper extends SQLiteOpenHelper {

        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "QcmNote.db";
        /**
         * An INTEGER PRIMARY KEY column is SQLite's rowid alias, so ids are assigned automatically
         * when insertRow leaves them out.
         */
        private static final String SQL_CREATE_NOTES = "CREATE TABLE " + DbHelper.Notes.TABLE_NAME + " (" + Notes.COLUMN_NAME_ID + " INTEGER PRIMARY KEY,"
                + Notes.COLUMN_NAME_IDQCM + " INTEGER," + Notes.COLUMN_NAME_DATE + " TEXT," + Notes.COLUMN_NAME_SCORE + " INTEGER)";
        private static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + Notes.TABLE_NAME;

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_NOTES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Discard the stored data and start over
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade also drops and recreates the table, so a version change in either
            // direction erases all stored scores.
            onUpgrade(db, oldVersion, newVersion);
        }

        /**
         * Column names for the notes table. The key column here is "id", not the BaseColumns _ID.
         */
        public class Notes implements BaseColumns {
            public static final String TABLE_NAME = "notes";
            public static final String COLUMN_NAME_ID = "id";
            public static final String COLUMN_NAME_IDQCM = "idQcm";
            public static final String COLUMN_NAME_SCORE = "score";
            public static final String COLUMN_NAME_DATE = "date";
        }

    }

    /**
     * Runs one blocking HTTP request on the calling thread and returns the response body as text.
     * If an encoding, protocol or IO error is caught, it returns null.
     */
    private class ServiceHandler {

        // constant
        private final static int GET = 1;
        /**
         * POST sends the parameters as a form-encoded body. GET appends them as a UTF-8 query
         * string.
         */
        private final static int POST = 2;
        // response
        private String response = null;

        public ServiceHandler() {
        }

        /**
         * The GET convenience overload throws away the response text, so it is useful only for its
         * side effect.
         */
        public void makeServiceCall(String url, int method) {
            this.makeServiceCall(url, method, null);
        }

        public String makeServiceCall(String url, int method,
                                      List<NameValuePair> params) {
            // Reset first so that a failed call returns null rather than the previous call's body.
            response = null;
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = null;
                if (method == POST) {
                    HttpPost postRequest = new HttpPost(url);
                    if (params != null) {
                        // With null params the POST goes out with no body.
                        postRequest.setEntity(new UrlEncodedFormEntity(params));
                    }
                    httpResponse = httpClient.execute(postRequest);
                } else if (method == GET) {
                    if (params != null) {
                        String paramString = URLEncodedUtils.format(params, "utf-8");
                        url += "?" + paramString;
                    }
                    HttpGet httpGet = new HttpGet(url);
                    httpResponse = httpClient.execute(httpGet);
                }
                // Reads the whole entity as a string, using the response charset or ISO-8859-1
                // when none is declared.
                response = EntityUtils.toString(httpResponse.getEntity());

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

    }

    /**
     * One stored score. id is the table row id and stays 0 until the note is read back from the
     * database. idQcm is the quiz id, and date is the dd-MM-yyyy text set in setResultQcm.
     */
    private class Note {
        public int id;
        public int idQcm;
        public int score;
        public String date;
    }
}
