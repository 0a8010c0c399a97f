package timer.lock.ui;

import android.view.View;
import android.view.animation.Animation;

class ImageAnimationListener implements Animation.AnimationListener {
    ImageAnimationListener(ViewImageActivity activity) {
        this.imageActivity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        imageActivity.topBar.setVisibility(View.VISIBLE);
        imageActivity.bottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}

    final ViewImageActivity imageActivity;
}
