/*
 * Runnable that clears TimeMainActivity's backPressedOnce flag when it runs.
 */
package timer.lock.ui;

class ResetFlagRunnable implements Runnable {
    final TimeMainActivity activity;

    ResetFlagRunnable(TimeMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.backPressedOnce = false;
    }
}
