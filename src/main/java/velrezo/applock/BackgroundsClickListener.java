/*
 * Opens the background picker from the lock screen, marked with fromLock and request code 999 so
 * the lock activity can tell which result comes back.
 */
package velrezo.applock;

import android.content.Intent;
import android.view.View;

class BackgroundsClickListener implements View.OnClickListener {
	
	final TimeAppLockActivity activity;
	
	BackgroundsClickListener(TimeAppLockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(
				activity.getApplicationContext(),
				TimeBackGroundsActivity.class);
		intent.putExtra("fromLock", true);
		activity.startActivityForResult(intent, 999);
	}
}
