/*
 * Routes fingerprint results to the lock screen: a match unlocks through
 * onFingerprintAuthenticated, and a failed read vibrates for 200 ms.
 */
package velrezo.applock;

import timer.lock.ui.FingerprintHelper;

class LockEventListener implements FingerprintHelper.FingerprintCallback {

	final TimeAppLockActivity activity;

	LockEventListener(TimeAppLockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess() {
		activity.onFingerprintAuthenticated();
	}

	@Override
	public void onFailure() {
		activity.vibrator.vibrate(200L);
	}
}
