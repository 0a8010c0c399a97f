/*
 * Animator listener that closes the lock screen once its animation stops. Whether the animation
 * ends or is cancelled, the animated view is hidden, the locked package is released unless a wifi
 * or Bluetooth lock is active, and the activity finishes with no window transition. Start and
 * repeat events are ignored.
 */
package droid.applock.lockpattern;

import android.animation.Animator;
import android.view.View;

import velrezo.applock.TimeMyAppLockService;
import velrezo.applock.WindowChangeDetectingService;

class FinishAnimationListener implements Animator.AnimatorListener {

    FinishAnimationListener(TimeLockPatternActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        activity.animatedView.setVisibility(View.GONE);
        // Release rule: the accessibility service's set is used when that mode is on, otherwise
        // the app-lock service's set, and only if both its current package and its set are
        // non-null.
        if (!activity.wifiLock && !activity.btLock)
            if (activity.useAccessibilityService) {
                WindowChangeDetectingService.lockedPackages.remove(activity.lockedPackageName);
            } else if (TimeMyAppLockService.currentLockedPackage != null && TimeMyAppLockService.lockedPackages != null)
                TimeMyAppLockService.lockedPackages.remove(activity.lockedPackageName);
        activity.finish();
        // Zero for both arguments means no window transition when the activity finishes.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Identical to onAnimationCancel, so a finished animation closes the screen the same way a
        // cancelled one does.
        activity.animatedView.setVisibility(View.GONE);
        if (!activity.wifiLock && !activity.btLock)
            if (activity.useAccessibilityService) {
                WindowChangeDetectingService.lockedPackages.remove(activity.lockedPackageName);
            } else if (TimeMyAppLockService.currentLockedPackage != null && TimeMyAppLockService.lockedPackages != null)
                TimeMyAppLockService.lockedPackages.remove(activity.lockedPackageName);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    final TimeLockPatternActivity activity;
}
