package timer.lock.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Sets altHour, not hour, from the hours array and shows "altHour:altMinute". hour and minute stay
 * unchanged. position must index into hours.
 */
class SuffixListener implements AdapterView.OnItemSelectedListener {
	final TimeResetActivity activity;
	private final TextView label;

	SuffixListener(final TimeResetActivity activity, TextView label) {
		this.activity = activity;
		this.label = label;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		this.activity.altHour = this.activity.hours[position];
		this.label.setText(new StringBuilder().append(
				this.activity.altHour).append(":").append(this.activity.altMinute)
				.toString());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
