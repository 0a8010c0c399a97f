// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads.AdRequest): ads are not
// served in this build; a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
