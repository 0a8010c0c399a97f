package timer.lock.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * Twin of ResetAnimationListener for entering selection mode: both toolbars are hidden only after
 * the show animation ends, leaving the action toolbar in their place.
 */
class ShowAnimationListener implements Animation.AnimationListener {
	final TimeMainActivity activity;

	ShowAnimationListener(final TimeMainActivity activity) {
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
