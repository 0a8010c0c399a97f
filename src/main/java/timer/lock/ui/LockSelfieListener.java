/*
 * Click handler that asks whether to save and lock an intruder photo with the locked picture
 * albums. It builds a Dialog from the same confirmation layout as the delete prompt, sets the
 * title and message and applies AppLockUtils.typeface to both. Its two buttons are wired to
 * TimeExpandIntruderActivity's CopyPhotoListener, which performs the copy, and
 * DialogCloseListener.
 */
package timer.lock.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import velrezo.applock.AppLockUtils;

class LockSelfieListener implements View.OnClickListener {
    final TimeExpandIntruderActivity activity;

    LockSelfieListener(TimeExpandIntruderActivity activity){this.activity=activity;}

    @Override
    public void onClick(final View v) {
        final Dialog pdialog = new Dialog(activity,
                2131558731);
        final View pview = activity.getLayoutInflater()
                .inflate(2130903100, null);
        final TextView titleView = (TextView) pview
                .findViewById(R.id.nos);
        titleView.setTypeface(AppLockUtils.typeface);
        titleView.setText("Lock Selfie");
        final TextView message = (TextView) pview.findViewById(2131427742);
        message.setText("Save and lock this intruder photo with your locked picture albums?");
        message.setTypeface(AppLockUtils.typeface);
        pdialog.setContentView(pview);
        // Each listener receives the dialog so it can close the prompt when its button is pressed.
        pview.findViewById(2131427743).setOnClickListener(
                activity.new CopyPhotoListener(pdialog));
        pview.findViewById(2131427605).setOnClickListener(
                activity.new DialogCloseListener(pdialog));
        pdialog.show();
    }
}
