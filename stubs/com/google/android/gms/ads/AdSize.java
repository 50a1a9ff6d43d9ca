/* Stand-in for the ads SDK, which no registry here serves: only the members the app calls; it shows no ads. */
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
