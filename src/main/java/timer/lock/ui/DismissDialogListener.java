/*
 * Dialog button listener that only dismisses the dialog whose button was pressed.
 */
package timer.lock.ui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
