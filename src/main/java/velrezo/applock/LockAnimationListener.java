/*
 * Finishes the lock screen once its unlock animation ends or is cancelled. The root layout is
 * hidden, the unlocked package is removed from a lock service's locked list, and the activity
 * closes with no transition.
 */
package velrezo.applock;

import android.animation.Animator;
import android.view.View;

class LockAnimationListener implements Animator.AnimatorListener {

	final TimeAppLockActivity activity;
	
	LockAnimationListener(TimeAppLockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		activity.rootLayout.setVisibility(View.GONE);
		if (TimeMyAppLockService.currentLockedPackage != null
				&& TimeMyAppLockService.lockedPackages != null) {
			
			// With wifiLock or btLock set, the package stays in the list; cancellation edits only
			// TimeMyAppLockService's list.
			if (!activity.wifiLock && !activity.btLock) {
				TimeMyAppLockService.lockedPackages.remove(TimeMyAppLockService.currentLockedPackage);
			}
		}
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		activity.rootLayout.setVisibility(View.GONE);
		if (!activity.wifiLock && !activity.btLock) {
			// fromAccess means WindowChangeDetectingService started this lock, so the package
			// stays unlocked until that service reloads its list, on screen off or, with
			// immediately set, on returning home.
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
		activity.overridePendingTransition(0, 0);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}
}
