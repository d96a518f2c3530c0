/* Stand-in for the Google Mobile Ads SDK's banner: a plain grey strip that keeps the request and reports itself loaded at once. No ad is fetched. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdListener adListener = new AdListener() {
    };
    private AdRequest loadedRequest;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** The request of the last ad loaded, else null. */
    public AdRequest getLoadedRequest() {
        return loadedRequest;
    }

    public void setAdSize(AdSize adSize) {
        setMinimumHeight(Math.round(adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    public void loadAd(AdRequest adRequest) {
        loadedRequest = adRequest;
        adListener.onAdLoaded();
    }
}
