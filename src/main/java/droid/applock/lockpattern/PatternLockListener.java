/*
 * Fingerprint callback that unlocks the app through the activity when a fingerprint matches; a
 * failed match does nothing.
 */
package droid.applock.lockpattern;

import timer.lock.ui.FingerprintHelper;

class PatternLockListener implements FingerprintHelper.FingerprintCallback {

    final TimeLockPatternActivity activity;

    PatternLockListener(TimeLockPatternActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onFailure() {


    }

    @Override
    public void onSuccess() {

        activity.unlockApp();
    }
}
