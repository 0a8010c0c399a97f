/*
 * Spinner listener for TimeResetActivity's confirmation minute: a pick sets confirmMinute from
 * minutes and redraws the label as confirmHour:confirmMinute, with the hour untouched.
 */
package timer.lock.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class ConfirmMinuteListener implements AdapterView.OnItemSelectedListener {
    final TimeResetActivity resetActivity;
    private final TextView timeLabel;

    ConfirmMinuteListener(TimeResetActivity activity, TextView label) {
        this.resetActivity = activity;
        this.timeLabel = label;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes minutes directly, so the spinner must list the same values in the same
        // order.
        resetActivity.confirmMinute = resetActivity.minutes[position];
        timeLabel.setText(new StringBuilder().append(resetActivity.confirmHour).append(":").append(resetActivity.confirmMinute).toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
