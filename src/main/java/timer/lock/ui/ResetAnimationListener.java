/*
 * When the watched animation ends, sets both toolbarSelect and toolbarNormal of the main activity
 * to GONE, so neither bar stays on screen; start and repeat do nothing.
 */
package timer.lock.ui;

import android.view.View;
import android.view.animation.Animation;

class ResetAnimationListener implements Animation.AnimationListener {
	final TimeMainActivity activity;

	ResetAnimationListener(final TimeMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(final Animation anim) {
		activity.toolbarSelect.setVisibility(View.GONE);
		activity.toolbarNormal.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(final Animation anim) {
	}

	@Override
	public void onAnimationStart(final Animation anim) {
	}
}
