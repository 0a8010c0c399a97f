/*
 * Plays the zoom_in animation on the touched view at every touch event, including each move and
 * release.
 */
package velrezo.applock;

import timer.lock.ui.R;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

public class TouchAnimationListener implements View.OnTouchListener {

	Context context;

	public TouchAnimationListener(Context context) {
		this.context = context;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		view.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.zoom_in));
		// Returning false leaves the event unconsumed, so the view's own click handling still
		// runs.
		return false;
	}
}
