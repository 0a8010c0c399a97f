/*
 * Stores the hour picked in a selector into TimeResetActivity.hour and shows it with the current
 * minute in the label, e.g. an hours entry of 7 with minute 30 reads "7:30".
 */
package timer.lock.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class HourListener implements AdapterView.OnItemSelectedListener {
	final TimeResetActivity activity;
	private final TextView label;

	HourListener(final TimeResetActivity activity, TextView label) {
		this.activity = activity;
		this.label = label;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes hours directly, so the selector's items must line up with that array.
		this.activity.hour = this.activity.hours[position];
		this.label.setText(new StringBuilder().append(
				this.activity.hour).append(":").append(this.activity.minute)
				.toString());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
