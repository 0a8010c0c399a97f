package timer.lock.ui;

import android.view.View;

class IntruderBackClickListener implements View.OnClickListener {
    IntruderBackClickListener(TimeAppIntruderActivity activity) {
        this.intruderActivity = activity;
    }

    @Override
    public void onClick(View view) {
        intruderActivity.onBackPressed();
    }

    final TimeAppIntruderActivity intruderActivity;
}
