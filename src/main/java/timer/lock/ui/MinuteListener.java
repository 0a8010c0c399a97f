/*
 * Stores the minute picked in a selector into TimeResetActivity.minute and shows it after the
 * current hour in the label; hour itself is left unchanged.
 */
package timer.lock.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class MinuteListener implements AdapterView.OnItemSelectedListener {
	final TimeResetActivity activity;
	private final TextView label;

	MinuteListener(final TimeResetActivity activity, TextView label) {
		this.activity = activity;
		this.label = label;
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view,
			final int position, long id) {
		// position indexes minutes directly, so the selector's items must line up with that array.
		this.activity.minute = this.activity.minutes[position];
		// The numbers are appended without padding, so hour 7 with minute 5 reads "7:5".
		this.label.setText(new StringBuilder().append(
				this.activity.hour).append(":").append(this.activity.minute)
				.toString());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
