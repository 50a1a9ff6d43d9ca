/* Stand-in for the ads SDK, which no registry here serves: only the members the app calls; it shows no ads. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    String adUnitId;
    AdListener listener;
    AdRequest request;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /** Whether an ad is loaded: once loadAd was called. */
    public boolean isLoaded() {
        return request != null;
    }

    /** Shows the ad. Nothing is shown here, so the ad closes at once. */
    public void show() {
        if (listener != null) listener.onAdClosed();
    }
}
