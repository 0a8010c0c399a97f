package timer.lock.ui;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    ActionClickListener(AlarmDialActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(View view) {
        owner.sendFeedback();
    }

    final AlarmDialActivity owner;
}
