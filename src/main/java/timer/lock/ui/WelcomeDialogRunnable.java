/*
 * Shows the welcome dialog for the main activity, passing its prefsEditor, each time the runnable
 * runs.
 */
package timer.lock.ui;

class WelcomeDialogRunnable implements Runnable {
	final TimeMainActivity activity;

	WelcomeDialogRunnable(final TimeMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		AppDialogs.showWelcomeDialog(this.activity, this.activity.prefsEditor);
	}
}
