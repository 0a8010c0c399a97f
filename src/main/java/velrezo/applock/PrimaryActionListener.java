/*
 * Opens the disable-duration dialog of the app-lock settings screen when its view is clicked.
 */
package velrezo.applock;

import android.view.View;

class PrimaryActionListener implements View.OnClickListener {
	
	final TimeApplockSettingActivity activity;

	PrimaryActionListener(TimeApplockSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showDisableDurationDialog();
	}
}
