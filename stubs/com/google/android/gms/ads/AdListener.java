// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads.AdListener): ads are not
// served in this build, so nothing ever calls it. a() is the obfuscated onAdLoaded the code overrides.
package com.google.android.gms.ads;

public class AdListener {

    public void a() {
    }
}
