package timer.lock.ui;

import android.view.View;

class EmailBackClickListener implements View.OnClickListener {
    EmailBackClickListener(TimeSetEmailActivity activity) {
        this.emailActivity = activity;
    }

    @Override
    public void onClick(View view) {
        emailActivity.onBackPressed();
    }

    final TimeSetEmailActivity emailActivity;
}
