/*
 * Hides the main activity's toolbarActions with GONE once the watched animation ends, so the bar
 * stays on screen for the whole animation and then frees its layout space.
 */
package timer.lock.ui;

import android.view.View;
import android.view.animation.Animation;

class HideAnimationListener implements Animation.AnimationListener {
	final TimeMainActivity activity;

	HideAnimationListener(final TimeMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(final Animation anim) {
		activity.toolbarActions.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(final Animation anim) {
	}

	@Override
	public void onAnimationStart(final Animation anim) {
	}
}
