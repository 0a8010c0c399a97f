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

	int[] hourValues = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
	int[] minuteValues = new int[60];
	int firstHour, firstMinute;
	int secondHour, secondMinute;
	int thirdHour, thirdMinute;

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
			minuteItems[i] = String.format("%02d", i);
		}

		TextView currentLabel = (TextView) findViewById(R.id.currentTimeLabel);
		TextView newLabel = (TextView) findViewById(R.id.newTimeLabel);
		TextView confirmLabel = (TextView) findViewById(R.id.confirmTimeLabel);
		setupSpinner(R.id.currentHour, hourItems, new FirstHourSelectListener(this, currentLabel));
		setupSpinner(R.id.currentMinute, minuteItems, new FirstMinuteSelectListener(this, currentLabel));
		setupSpinner(R.id.newHour, hourItems, new SecondHourSelectListener(this, newLabel));
		setupSpinner(R.id.newMinute, minuteItems, new SecondMinuteSelectListener(this, newLabel));
		setupSpinner(R.id.confirmHour, hourItems, new ThirdHourSelectListener(this, confirmLabel));
		setupSpinner(R.id.confirmMinute, minuteItems, new ThirdMinuteSelectListener(this, confirmLabel));

		findViewById(R.id.change_back_button).setOnClickListener(this);
		findViewById(R.id.change_save_button).setOnClickListener(this);
	}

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
		String storedPasscode = getSharedPreferences("passcode", 0).getString("storedPassword", "");
		if (!AlarmDialActivity.buildHashKey(firstHour, firstMinute).equals(storedPasscode)) {
			Toast.makeText(this, "Current time is wrong", Toast.LENGTH_LONG).show();
		} else if (secondHour != thirdHour || secondMinute != thirdMinute) {
			Toast.makeText(this, "New times do not match", Toast.LENGTH_LONG).show();
		} else {
			((TimeLockApplication) getApplication()).saveTime(secondHour, secondMinute);
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("hour", secondHour)
					.putInt("minute", secondMinute).commit();
			Toast.makeText(this, "Passcode changed", Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
