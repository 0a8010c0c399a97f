/*
 * Click listener that makes a view act like the back button by calling the activity's
 * onBackPressed.
 */
package timer.lock.ui;

import android.view.View;

class IntruderPhotoBackClickListener implements View.OnClickListener {
    final TimeExpandIntruderActivity activity;

    IntruderPhotoBackClickListener(TimeExpandIntruderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.onBackPressed();
    }
}
