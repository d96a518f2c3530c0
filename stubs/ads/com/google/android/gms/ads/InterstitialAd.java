/* Stand-in for the Google Mobile Ads SDK's full-screen ad: loading keeps the request, showing opens and closes at once. Nothing is fetched or drawn. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener = new AdListener() {
    };
    private AdRequest loadedRequest;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loadedRequest = adRequest;
    }

    /** The request of the ad that is loaded and not yet shown, else null. */
    public AdRequest getLoadedRequest() {
        return loadedRequest;
    }

    public void show() {
        loadedRequest = null;
        adListener.onAdOpened();
        adListener.onAdClosed();
    }
}
