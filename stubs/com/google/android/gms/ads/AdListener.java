// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads.AdListener): ads are not
// served in this build, so nothing ever calls its onAdLoaded(), which the screens override.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }
}
