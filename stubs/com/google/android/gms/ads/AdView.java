// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads.AdView): ads are not served
// in this build, so the banner is an empty frame (0 high when wrap_content, as an AdView without an
// ad) that loads nothing and never reports an ad loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }
}
