package timer.lock.ui;

import android.view.View;

/**
 * Routes the click to the activity's back handling.
 */
class BackClickListener2 implements View.OnClickListener {
    final TimeExpandIntruderActivity activity;

    BackClickListener2(TimeExpandIntruderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.onBackPressed();
    }
}
