package droid.applock.lockpattern;

import timer.lock.ui.FingerprintHelper;

class PatternUnlockListener implements FingerprintHelper.FingerprintCallback {

    PatternUnlockListener(TimeLockPatternActivity lockpatternactivity) {
        super();
        activity = lockpatternactivity;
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
