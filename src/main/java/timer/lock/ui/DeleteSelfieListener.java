/*
 * Click handler that asks the user to confirm deleting an intruder selfie. It inflates a shared
 * confirmation layout into a Dialog, applies AppLockUtils.typeface to the title and message, and
 * sets the message text. Its two buttons are handed to listeners that belong to
 * TimeExpandIntruderActivity.
 */
package timer.lock.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import velrezo.applock.AppLockUtils;

class DeleteSelfieListener implements View.OnClickListener {

    final TimeExpandIntruderActivity activity;

    DeleteSelfieListener(TimeExpandIntruderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final Dialog pdialog = new Dialog(activity,
                2131558731);
        final View pview = activity.getLayoutInflater()
                .inflate(2130903100, null);
        final TextView titleView = (TextView) pview
                .findViewById(R.id.nos);
        titleView.setTypeface(AppLockUtils.typeface);
        final TextView message = (TextView) pview.findViewById(2131427742);
        message.setText("Delete this intruder selfie picture?");
        message.setTypeface(AppLockUtils.typeface);
        pdialog.setContentView(pview);
        // Both activity listeners receive the dialog so they can close it; the confirm button
        // carries out the delete.
        pview.findViewById(2131427743).setOnClickListener(
                activity.new DeleteIntruderListener(pdialog));
        pview.findViewById(2131427605).setOnClickListener(
                activity.new DialogDismissListener(pdialog));
        pdialog.show();
    }
}
