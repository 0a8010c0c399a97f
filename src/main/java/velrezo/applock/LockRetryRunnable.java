/*
 * Tries to reveal the lock screen's root layout. If that throws, the screen unlocks instead: the
 * current package leaves the active service's locked list unless wifiLock or btLock is set, and
 * the activity finishes with the close animation.
 */
package velrezo.applock;

import timer.lock.ui.R;

class LockRetryRunnable implements Runnable {
	final TimeAppLockActivity activity;

	LockRetryRunnable(TimeAppLockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			activity.revealView(activity.rootLayout);
		} catch (Exception e) {
			if (!activity.wifiLock && !activity.btLock) {
				if (activity.fromAccess) {
					WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.currentPackage);
				} else {
					if (TimeMyAppLockService.currentLockedPackage != null
							&& TimeMyAppLockService.lockedPackages != null) {
						TimeMyAppLockService.lockedPackages.remove(TimeMyAppLockService.currentLockedPackage);
					}
				}
			}
			
			activity.finish();
			activity.overridePendingTransition(0, R.anim.close);
		}
	}
}
