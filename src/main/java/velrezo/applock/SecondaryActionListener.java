/*
 * Opens the relock-timing dialog of the app-lock settings screen when its view is clicked.
 */
package velrezo.applock;

import android.view.View;

class SecondaryActionListener implements View.OnClickListener {
	
	final TimeApplockSettingActivity activity;

	SecondaryActionListener(TimeApplockSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showReLockDialog();
	}
}
