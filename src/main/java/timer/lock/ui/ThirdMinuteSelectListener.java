package timer.lock.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class ThirdMinuteSelectListener implements AdapterView.OnItemSelectedListener {
    ThirdMinuteSelectListener(TimeChangePasscodeActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.thirdMinute = activity.minuteValues[position];
        label.setText(new StringBuilder().append(activity.thirdHour).append(":").append(activity.thirdMinute).toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    final TimeChangePasscodeActivity activity;
    private final TextView label;
}
