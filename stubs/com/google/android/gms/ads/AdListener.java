/* Stand-in for the ads SDK, which no registry here serves: only the members the app calls; it shows no ads. */
package com.google.android.gms.ads;

public class AdListener {

    /** Called when the ad is closed. */
    public void onAdClosed() {
    }
}
