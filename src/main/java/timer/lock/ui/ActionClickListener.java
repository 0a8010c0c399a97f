package timer.lock.ui;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    ActionClickListener(AlarmDialActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(View view) {
        AlarmDialActivity.access$1400(owner);
    }

    final AlarmDialActivity owner;
}
