/* Stand-in for the ads SDK, which no registry here serves: only the members the app calls; it shows no ads. */
package com.google.android.gms.ads;

public class AdSize {

    /** The banner size the app asks for. */
    public static final AdSize g = new AdSize();
}
