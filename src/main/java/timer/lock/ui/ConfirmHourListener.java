package timer.lock.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Sets confirmHour, not hour, from the hours array and shows "confirmHour:confirmMinute". hour and
 * minute stay unchanged. position must index into hours.
 */
class ConfirmHourListener implements AdapterView.OnItemSelectedListener {
	final TimeResetActivity activity;
	private final TextView label;

	ConfirmHourListener(final TimeResetActivity activity, TextView label) {
		this.activity = activity;
		this.label = label;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		this.activity.confirmHour = this.activity.hours[position];
		this.label.setText(new StringBuilder().append(
				this.activity.confirmHour).append(":").append(this.activity.confirmMinute)
				.toString());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
