/*
 * Loads the background list off the UI thread with AppBackgroundLoader and delivers it on the UI
 * thread through DeliverListRunnable; with no network, nothing is loaded or delivered.
 */
package velrezo.applock;

import java.util.ArrayList;

import model.BackgroundItem;
import timer.lock.ui.AppBackgroundLoader;

class LoadBackgroundsRunnable implements Runnable {
	
	final TimeBackGroundsActivity activity;
	
	LoadBackgroundsRunnable(TimeBackGroundsActivity activity) {
		this.activity = activity;
	}

	public void run() {
		if (activity.isNetworkAvailable()) {
			ArrayList<BackgroundItem> backgrounds = new AppBackgroundLoader()
					.loadAppBackgrounds(activity);
			activity.runOnUiThread(new DeliverListRunnable(this, backgrounds));
		}
	}
}
