/*
 * Runnable that asks the activity to hide its animated view, and only if that call throws falls
 * back to releasing the locked package and finishing the activity directly.
 */
package droid.applock.lockpattern;

import velrezo.applock.TimeMyAppLockService;
import velrezo.applock.WindowChangeDetectingService;

class FinishAfterDelayRunnable implements Runnable {
    FinishAfterDelayRunnable(TimeLockPatternActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.hideView(activity.animatedView);
        } catch (Exception exception) {
            // Wifi and Bluetooth locks keep the package in its lock set; otherwise it is removed
            // from the accessibility service's set, or from the app-lock service's set when that
            // service has both a current package and a set.
            if (!activity.wifiLock && !activity.btLock)
                if (activity.useAccessibilityService) {
                    WindowChangeDetectingService.lockedPackages.remove(activity.lockedPackageName);
                } else if (TimeMyAppLockService.currentLockedPackage != null && TimeMyAppLockService.lockedPackages != null)
                    TimeMyAppLockService.lockedPackages.remove(activity.lockedPackageName);
            activity.finish();
            // Passes 0 as the enter animation and a resource id as the exit animation.
            activity.overridePendingTransition(0, 2130968597);
        }
    }

    final TimeLockPatternActivity activity;
}
