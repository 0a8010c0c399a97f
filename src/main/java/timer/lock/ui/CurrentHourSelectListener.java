/*
 * Spinner listener for the current time in TimeChangePasscodeActivity: a pick sets currentHour
 * from hourValues and shows currentHour:currentMinute, keeping the minute.
 */
package timer.lock.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class CurrentHourSelectListener implements AdapterView.OnItemSelectedListener {
    CurrentHourSelectListener(TimeChangePasscodeActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes hourValues directly; a spinner with more entries than the array would
        // throw ArrayIndexOutOfBoundsException.
        activity.currentHour = activity.hourValues[position];
        label.setText(new StringBuilder().append(activity.currentHour).append(":").append(activity.currentMinute).toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    final TimeChangePasscodeActivity activity;
    private final TextView label;
}
