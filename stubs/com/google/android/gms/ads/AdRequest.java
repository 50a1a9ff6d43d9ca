/* Stand-in for the ads SDK, which no registry here serves: only the members the app calls; it shows no ads. */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

    final List<String> keywords;

    AdRequest(List<String> keywords) {
        this.keywords = keywords;
    }

    public static class Builder {

        private final List<String> keywords = new ArrayList<>();

        public Builder i(String keyword) {
            keywords.add(keyword);
            return this;
        }

        /** Builds the request. */
        public AdRequest d() {
            return new AdRequest(new ArrayList<>(keywords));
        }
    }
}
