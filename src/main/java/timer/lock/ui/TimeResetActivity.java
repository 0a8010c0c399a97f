/*
 * Recovery screen for a forgotten passcode, with three independent buttons. The mail button sends
 * either the app PIN or the clock time to the stored address. The answer button compares the typed
 * answer with the stored one and, on a match, shows the time layout. The save button stores the
 * time entered twice through the application and the default preferences, then closes the screen.
 */
package timer.lock.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Forgotten passcode: mails the passcode to "regEmail", or after the security answer lets the
 * user set a new clock time (entered twice).
 */
public class TimeResetActivity extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this screen, so
	 * destroying an older instance does not null out a newer one.
	 */
	public static TimeResetActivity instance;

	/**
	 * Labels here are plain numbers, so hour 0 shows as "0", while the change screen shows it as
	 * "12".
	 */
	int[] hours = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
	int[] minutes = new int[60];
	int hour, minute, confirmHour, confirmMinute;
	SharedPreferences prefs;
	/**
	 * Decides which secret mailPasscode sends.
	 */
	boolean isFromReset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_time_reset);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		isFromReset = getIntent().getBooleanExtra("isFromReset", false);
		for (int i = 0; i < minutes.length; i++) {
			minutes[i] = i;
		}

		((TextView) findViewById(R.id.reset_question)).setText(prefs.getString("seq_question", ""));
		TextView timeLabel = (TextView) findViewById(R.id.reset_time_label);
		TextView confirmLabel = (TextView) findViewById(R.id.reset_confirm_label);
		setupSpinner(R.id.reset_hour_spinner, hours, new HourListener(this, timeLabel));
		setupSpinner(R.id.reset_minute_spinner, minutes, new MinuteListener(this, timeLabel));
		setupSpinner(R.id.reset_confirm_hour_spinner, hours, new ConfirmHourListener(this, confirmLabel));
		setupSpinner(R.id.reset_confirm_minute_spinner, minutes, new ConfirmMinuteListener(this, confirmLabel));

		findViewById(R.id.reset_mail_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mailPasscode();
			}
		});
		findViewById(R.id.reset_answer_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAnswer();
			}
		});
		findViewById(R.id.reset_save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNewTime();
			}
		});
	}

	private void setupSpinner(int id, int[] values, Spinner.OnItemSelectedListener listener) {
		String[] labels = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			labels[i] = String.valueOf(values[i]);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) findViewById(id);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(listener);
	}

	/**
	 * From the app-lock screens the app PIN is mailed, otherwise the clock time.
	 */
	void mailPasscode() {
		String email = prefs.getString("regEmail", "");
		// Any address shorter than three characters counts as no address registered.
		if (email.length() < 3) {
			Toast.makeText(this, R.string.reset_no_email, Toast.LENGTH_LONG).show();
			return;
		}
		String msg;
		if (isFromReset) {
			msg = getString(R.string.reset_mail_pin, prefs.getString("password", ""));
		} else {
			// Extras passed by the caller take precedence, and the stored hour and minute are used
			// only when those extras are absent.
			msg = getString(R.string.reset_mail_time, getIntent().getIntExtra("intent_cache_passcode1", prefs.getInt("hour", 0)),
					getIntent().getIntExtra("intent_cache_passcode2", prefs.getInt("minute", 0)));
		}
		AppDialogs.showInternetDialog(this, email, msg);
	}

	void checkAnswer() {
		String answer = ((EditText) findViewById(R.id.reset_answer)).getText().toString();
		// Both sides are trimmed and compared ignoring case, so " Blue" matches "blue". A blank
		// typed answer is rejected.
		if (answer.trim().length() > 0 && answer.trim().equalsIgnoreCase(prefs.getString("seq_answer", "").trim())) {
			findViewById(R.id.reset_time_layout).setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(this, R.string.reset_wrong_answer, Toast.LENGTH_LONG).show();
		}
	}

	void saveNewTime() {
		// For example, 4:10 against a confirm time of 4:01 shows the retype toast and leaves the
		// stored time unchanged.
		if (hour != confirmHour || minute != confirmMinute) {
			Toast.makeText(this, R.string.toast_passcode_retype_fail, Toast.LENGTH_LONG).show();
			return;
		}
		((TimeLockApplication) getApplication()).saveTime(hour, minute);
		// The time is also kept under the same "hour" and "minute" keys the change screen writes,
		// and commit is synchronous.
		prefs.edit().putInt("hour", hour).putInt("minute", minute).commit();
		Toast.makeText(this, R.string.toast_passcode_set, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}
}
