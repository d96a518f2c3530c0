/*
 * Robolectric tests of the MainApi plugin: each builds a fresh Page, which launches MainActivity
 * against the local quiz server, replays the page's calls and checks the replies, the javascript:
 * URLs loaded into the web view, the share intent, consent, banner placement, ad requests and the
 * network receiver's removal. Helpers build the expected score JSON, an unused port and
 * connectivity broadcasts.
 */
package com.belveZa.qcmEnglish;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainApiTest {
    /**
     * Day-month-year, the form in which the expected score entries carry the date the plugin
     * stamps on each score.
     */
    private final String today = DateFormat.format("dd-MM-yyyy", new Date()).toString();

    /**
     * One stored score as the plugin is expected to serialize it, compared as text, so key order
     * and the lack of spaces matter; score(2, 7) gives {"id":2,"date":"<today>","score":7}.
     */
    private String score(int id, int score) {
        return "{\"id\":" + id + ",\"date\":\"" + today + "\",\"score\":" + score + "}";
    }

    /**
     * With no banner yet, the web view is the activity's only content; the ad ids are those from
     * config.xml, read by reflection.
     */
    @Test
    public void startCreatesMainApiFromConfigXmlWithItsAdIds() throws Exception {
        Page page = new Page();
        assertSame(page.webView.getView(), page.content());
        assertEquals("YOUR_BANNER_AD_UNIT_ID", ReflectionHelpers.getField(page.plugin(), "BANNER_ID"));
        assertEquals("YOUR_INTERSTITIAL_AD_UNIT_ID", ReflectionHelpers.getField(page.plugin(), "INTERSTITIAL_ID"));
    }

    /**
     * After scoring quiz 2, the three quizzes of the local server's data come back and only the
     * scored one carries the check image in released.
     */
    @Test
    public void getDataListMarksTheQuizzesThatHaveAScore() throws Exception {
        Page page = new Page();
        page.call("setResultQcm", "2", "7");
        JSONArray list = new JSONArray(page.call("getDataList"));
        assertEquals(3, list.length());
        assertEquals("", list.getJSONObject(0).getString("released"));
        assertEquals(2, list.getJSONObject(1).getInt("id"));
        assertEquals("<img src='./img/check.png' />", list.getJSONObject(1).getString("released"));
    }

    @Test
    public void offlineThePageIsToldAndGetsNoReply() throws Exception {
        Page page = new Page();
        ConnectivityManager connectivity = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the plugin sends no reply, and the page is told through
        // connectionInternetOffline().
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(page.call("getDataList"));
        assertEquals("javascript:connectionInternetOffline()", page.lastUrl());

        Page unreachable = new Page();
        // A network exists but the online check hits a port nothing listens on, which counts as
        // offline too.
        unreachable.webView.getPreferences().set("OnlineCheckPort", closedPort());
        assertNull(unreachable.call("getDataQcm", "1"));
        assertEquals("javascript:connectionInternetOffline()", unreachable.lastUrl());
    }

    @Test
    public void getDataQcmRepliesTheQuestionsAndTheScoresBestFirst() throws Exception {
        Page page = new Page();
        page.call("setResultQcm", "1", "5");
        page.call("setResultQcm", "1", "9");
        // The reply is the questions JSON and the scores JSON joined by a pipe, escaped because
        // split takes a regex; 9 comes before 5.
        String[] reply = page.call("getDataQcm", "1").split("\\|");
        assertEquals("She ___ to school every day.", new JSONArray(reply[0]).getJSONObject(0).getString("question"));
        assertEquals("[" + score(1, 9) + "," + score(1, 5) + "]", reply[1]);

        // Only the API address goes dead while the online check still reaches the local server, so
        // the fetch fails and Page gives "error: " and the message.
        ReflectionHelpers.setField(page.plugin(), "url", "http://127.0.0.1:" + closedPort());
        assertTrue(page.call("getDataQcm", "1").startsWith("error: "));
    }

    @Test
    public void setResultQcmStoresTheScoreAndDisplaysIt() throws Exception {
        Page page = new Page();
        assertNull(page.call("setResultQcm", "2", "7"));
        assertEquals("javascript:displayResult([" + score(2, 7) + "]);", page.lastUrl());
    }

    @Test
    public void setResultQcmKeepsTheFiveBestScores() throws Exception {
        Page page = new Page();
        // Scores 10 to 50 fill the five places kept for quiz 3; then 60 pushes 10 out.
        for (int score = 10; score <= 50; score += 10) {
            page.call("setResultQcm", "3", score);
        }
        page.call("setResultQcm", "3", 60);
        String best = score(3, 60) + "," + score(3, 50) + "," + score(3, 40) + "," + score(3, 30) + "," + score(3, 20);
        assertEquals("javascript:displayResult([" + best + "]);", page.lastUrl());
        // 15 is below the lowest kept score, 20, so the same five are displayed again.
        page.call("setResultQcm", "3", 15);
        assertEquals("javascript:displayResult([" + best + "]);", page.lastUrl());
    }

    @Test
    public void sharedActionOpensTheChooserForTheText() throws Exception {
        Page page = new Page();
        page.call("sharedAction", "Quiz", "I scored 9", "https://example.org");
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Choose sharing method", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Quiz", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 9\nhttps://example.org", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void consentEUResetsTheStatusAndShowsTheForm() throws Exception {
        Page page = new Page();
        ConsentInformation.getInstance(page.activity).setConsentStatus(ConsentStatus.PERSONALIZED);
        assertEquals("true", page.call("consentEU"));
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(page.activity).getConsentStatus());
        assertTrue(((ConsentForm) ReflectionHelpers.getField(page.plugin(), "form")).isShowing());
    }

    @Test
    public void bannerIsPlacedBelowTheWebViewOnceAndRemovedWhenClosedAndFollowsAnEUChoice() throws Exception {
        Page page = new Page();
        page.call("consentEU");
        // The consent form here never reports a choice, so the user's answer is set directly
        // before the calls that place the banner read it.
        ConsentInformation.getInstance(page.activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        page.call("getDataList");
        // A second call must not add a second banner: the layout still has exactly two children.
        page.call("getDataList");
        LinearLayout layout = (LinearLayout) page.content();
        assertEquals(LinearLayout.VERTICAL, layout.getOrientation());
        assertEquals(2, layout.getChildCount());
        assertSame(page.webView.getView(), layout.getChildAt(0));
        AdView banner = (AdView) layout.getChildAt(1);
        assertEquals("1", banner.getLoadedRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        banner.getAdListener().onAdClosed();
        assertNull(banner.getParent());
    }

    @Test
    public void interstitialIsShownOnGetDataQcmAndReloadedNonPersonalizedForAnEUChoice() throws Exception {
        Page page = new Page();
        page.call("getDataList");
        InterstitialAd interstitial = ReflectionHelpers.getField(page.plugin(), "interstitialAd");
        // Loaded while the consent status is still UNKNOWN, this request carries no AdMob extras.
        AdRequest first = interstitial.getLoadedRequest();
        assertNull(first.getNetworkExtrasBundle(AdMobAdapter.class));

        page.call("consentEU");
        ConsentInformation.getInstance(page.activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        // InterstitialAd.show() here clears the kept request and reports the ad closed, so a
        // request found afterwards was loaded after the show, here with npa set to "1".
        page.call("getDataQcm", "1");
        AdRequest reloaded = interstitial.getLoadedRequest();
        assertNotSame(first, reloaded);
        assertEquals("1", reloaded.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void connectivityChangesReachThePageUntilTheActivityFinishes() throws Exception {
        Page page = new Page();
        // Looking the plugin up makes Cordova create it now, so its receiver is registered before
        // the first broadcast.
        page.plugin();
        page.activity.sendBroadcast(network(NetworkInfo.State.CONNECTED));
        shadowOf(page.activity.getMainLooper()).idle();
        assertEquals("javascript:connectionInternetOnline()", page.lastUrl());
        page.activity.sendBroadcast(network(NetworkInfo.State.DISCONNECTED));
        shadowOf(page.activity.getMainLooper()).idle();
        assertEquals("javascript:connectionInternetOffline()", page.lastUrl());

        // Only pause and stop are run after finish; by then no receiver whose class name starts
        // with MainApi's, inner and anonymous classes included, may stay registered.
        page.activity.finish();
        page.controller.pause().stop();
        for (ShadowApplication.Wrapper wrapper : shadowOf(page.activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver().getClass().getName().startsWith(MainApi.class.getName()));
        }
    }

    /**
     * Binds port 0 so the system picks a free port, then closes it, leaving a port number with
     * nothing listening.
     */
    private static int closedPort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /**
     * Builds the CONNECTIVITY_ACTION broadcast with a Wi-Fi NetworkInfo under the networkInfo
     * extra; CONNECTED maps to the detailed CONNECTED state, any other state to DISCONNECTED.
     */
    private static Intent network(NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info);
    }
}
