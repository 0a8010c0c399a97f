package timer.lock.ui;

import android.content.Intent;
import android.view.View;

class IntruderSettingsClickListener implements View.OnClickListener {
    IntruderSettingsClickListener(TimeAppIntruderActivity activity) {
        this.intruderActivity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent settingsIntent = new Intent(intruderActivity.getApplicationContext(), TimeIntruderSettingActivity.class);
        intruderActivity.startActivity(settingsIntent);
    }

    final TimeAppIntruderActivity intruderActivity;
}
