package timer.lock.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class FirstMinuteSelectListener implements AdapterView.OnItemSelectedListener {
    FirstMinuteSelectListener(TimeChangePasscodeActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.firstMinute = activity.minuteValues[position];
        label.setText(new StringBuilder().append(activity.firstHour).append(":").append(activity.firstMinute).toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    final TimeChangePasscodeActivity activity;
    private final TextView label;
}
