/*
 * Stores the relock choice picked in a dialog: item 0 sets immediately to true and item 1 to
 * false, and the status label is updated to match.
 */
package velrezo.applock;

import android.content.DialogInterface;

class ImmediateOptionDialogListener implements
		DialogInterface.OnClickListener {

	final TimeApplockSettingActivity activity;
	
	ImmediateOptionDialogListener(TimeApplockSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			activity.prefEditor.putBoolean("immediately", true);
			activity.relockStatusText.setText("Immediately");
			break;

		case 1:
			activity.prefEditor.putBoolean("immediately", false);
			activity.relockStatusText.setText("After screen turns off");
			break;

		default:
			break;
		}
		// Commit runs for any index, so other indexes leave the preference and label as they were.
		activity.prefEditor.commit();
	}
}
