package timer.lock.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class NewHourSelectListener implements AdapterView.OnItemSelectedListener {
    NewHourSelectListener(TimeChangePasscodeActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.newHour = activity.hourValues[position];
        label.setText(new StringBuilder().append(activity.newHour).append(":").append(activity.newMinute).toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    final TimeChangePasscodeActivity activity;
    private final TextView label;
}
