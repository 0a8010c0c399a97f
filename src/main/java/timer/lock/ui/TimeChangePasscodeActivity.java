/*
 * Changes the clock passcode from three hour-and-minute spinner pairs. onCreate builds the labels
 * and attaches one select listener per spinner. onClick then reads the six int fields and checks
 * the current time against the stored hash before it compares the two new times. Only when both
 * checks pass does it write the new time to the application and to the default preferences.
 */
package timer.lock.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Changes the clock passcode: the current time, then the new time twice. The new time is saved
 * only when the current one matches the stored passcode and both new times agree.
 */
public class TimeChangePasscodeActivity extends Activity implements OnClickListener {

	/**
	 * Hours run from 0 to 11, and a spinner position equals the stored value, so index 0 is the
	 * hour labelled 12.
	 */
	int[] hourValues = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
	/**
	 * Holds all zeros until onCreate fills it with 0 to 59.
	 */
	int[] minuteValues = new int[60];
	/**
	 * The selections are kept as plain ints that start at 0, so pressing save without touching a
	 * spinner compares and stores the time shown as 12:00.
	 */
	int currentHour, currentMinute;
	int newHour, newMinute;
	int confirmHour, confirmMinute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_passcode);

		// The clock face shows 12 where the stored hour is 0.
		String[] hourItems = new String[hourValues.length];
		for (int i = 0; i < hourValues.length; i++) {
			hourItems[i] = hourValues[i] == 0 ? "12" : String.valueOf(hourValues[i]);
		}
		String[] minuteItems = new String[minuteValues.length];
		for (int i = 0; i < minuteValues.length; i++) {
			minuteValues[i] = i;
			// Two digits are always shown, so minute 5 reads "05".
			minuteItems[i] = String.format("%02d", i);
		}

		TextView currentLabel = (TextView) findViewById(R.id.currentTimeLabel);
		TextView newLabel = (TextView) findViewById(R.id.newTimeLabel);
		TextView confirmLabel = (TextView) findViewById(R.id.confirmTimeLabel);
		setupSpinner(R.id.currentHour, hourItems, new CurrentHourSelectListener(this, currentLabel));
		setupSpinner(R.id.currentMinute, minuteItems, new CurrentMinuteSelectListener(this, currentLabel));
		setupSpinner(R.id.newHour, hourItems, new NewHourSelectListener(this, newLabel));
		setupSpinner(R.id.newMinute, minuteItems, new NewMinuteSelectListener(this, newLabel));
		setupSpinner(R.id.confirmHour, hourItems, new ConfirmHourSelectListener(this, confirmLabel));
		setupSpinner(R.id.confirmMinute, minuteItems, new ConfirmMinuteSelectListener(this, confirmLabel));

		findViewById(R.id.change_back_button).setOnClickListener(this);
		findViewById(R.id.change_save_button).setOnClickListener(this);
	}

	/**
	 * All six spinners use this, and the same two label arrays serve the current, new and confirm
	 * pairs.
	 */
	private void setupSpinner(int id, String[] items, Spinner.OnItemSelectedListener listener) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(listener);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.change_back_button) {
			onBackPressed();
			return;
		}
		// The stored hash is read from the "passcode" file, not from the default preferences that
		// a save writes.
		String storedPasscode = getSharedPreferences("passcode", MODE_PRIVATE).getString("storedPassword", "");
		// The current time is hashed with AlarmDialActivity.buildHashKey and compared as a string.
		// This check runs first, so a wrong current time is reported even when the new times also
		// disagree.
		if (!AlarmDialActivity.buildHashKey(currentHour, currentMinute).equals(storedPasscode)) {
			Toast.makeText(this, "Current time is wrong", Toast.LENGTH_LONG).show();
		} else if (newHour != confirmHour || newMinute != confirmMinute) {
			Toast.makeText(this, "New times do not match", Toast.LENGTH_LONG).show();
		} else {
			((TimeLockApplication) getApplication()).saveTime(newHour, newMinute);
			// commit writes synchronously, so the values are stored before finish closes the
			// screen.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("hour", newHour)
					.putInt("minute", newMinute).commit();
			Toast.makeText(this, "Passcode changed", Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
