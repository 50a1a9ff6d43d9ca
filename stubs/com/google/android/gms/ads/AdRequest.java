/* Stand-in for the ads SDK, which no registry here serves: only the members the app calls; it shows no ads. */
package com.google.android.gms.ads;

public class AdRequest {

    final String maxAdContentRating;

    AdRequest(String maxAdContentRating) {
        this.maxAdContentRating = maxAdContentRating;
    }

    public static class Builder {

        private String maxAdContentRating;

        public Builder setMaxAdContentRating(String rating) {
            maxAdContentRating = rating;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(maxAdContentRating);
        }
    }
}
