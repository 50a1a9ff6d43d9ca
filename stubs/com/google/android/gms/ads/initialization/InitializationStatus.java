/* Stand-in for the ads SDK, which no registry here serves: only the members the app calls; it shows no ads. */
package com.google.android.gms.ads.initialization;

/** What the initialisation reports; the app reads nothing of it. */
public interface InitializationStatus {
}
