/*
 * Fingerprint callback that calls the activity's unlockApp on a successful match and ignores
 * failures, leaving the lock screen in place.
 */
package droid.applock.lockpattern;

import timer.lock.ui.FingerprintHelper;

class PatternUnlockListener implements FingerprintHelper.FingerprintCallback {

    PatternUnlockListener(TimeLockPatternActivity activity) {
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

    final TimeLockPatternActivity activity;
}
