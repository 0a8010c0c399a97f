package timer.lock.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class ResetTimeSelectListener implements AdapterView.OnItemSelectedListener {
    final TimeResetActivity resetActivity;
    private final TextView timeLabel;

    ResetTimeSelectListener(TimeResetActivity activity, TextView label) {
        this.resetActivity = activity;
        this.timeLabel = label;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        resetActivity.altMinute = resetActivity.minutes[position];
        timeLabel.setText(new StringBuilder().append(resetActivity.altHour).append(":").append(resetActivity.altMinute).toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
