/*
 * On the first tap, shows a swipe hint and stores isFirstFake as false; every later tap acts as a
 * back press.
 */
package velrezo.applock;

import android.view.View;
import android.widget.Toast;

class FirstSwipeHintListener implements View.OnClickListener {
	
	final TimeAppLockActivity activity;

	FirstSwipeHintListener(TimeAppLockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The default of true keeps the hint showing until the false value is committed.
		if (activity.prefs.getBoolean("isFirstFake", true)) {
			Toast.makeText(activity.getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
			activity.editor.putBoolean("isFirstFake", false);
			activity.editor.commit();
		} else {
			activity.onBackPressed();
		}
	}
}
