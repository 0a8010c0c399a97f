/*
 * Lets the user choose a four-digit passcode by entering it twice on an on-screen keypad. Each
 * digit tap appends to enteredPasscode and the text field, updates the four dots and checks for
 * completion. The first four digits are kept as firstPasscode, and the next four must match them.
 * A match stores the passcode in the default shared preferences under "password" and returns it in
 * the "pass" extra with RESULT_OK. A mismatch clears the entry, shakes the keypad and vibrates.
 * When the activity pauses, a delayed check finishes it and the related screens if a call rings,
 * another app is in front, or the screen is off.
 */
package velrezo.applock;

import timer.lock.ui.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import timer.lock.ui.TimeFirstActivity;
import timer.lock.ui.TimeMainActivity;

public class TimeSetAppPwdActivity extends Activity implements View.OnClickListener {
	
	
	/**
	 * Mirrors enteredPasscode; onPasscodeComplete reads its length and text rather than the string
	 * field.
	 */
	private EditText passcodeField;
	String enteredPasscode = "";
	/**
	 * Null until the first four digits are entered; afterwards it holds them for the confirmation
	 * round.
	 */
	String firstPasscode;
	TextView messageText;
	SharedPreferences.Editor prefsEditor;
	ToggleButton dot1, dot2, dot3, dot4;
	/**
	 * One entry per typed digit, kept in step with enteredPasscode; backspace uses it to tell
	 * whether anything is left to delete.
	 */
	ArrayList enteredDigits = new ArrayList();
	Animation wrongShakeAnimation;
	View.OnClickListener digitClickListener = new DigitClickListener();
	Vibrator vibrator;
	LinearLayout passcodeContainer;
	TelephonyManager telephonyManager;
	PowerManager powerManager;
	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_apppwd_activity);
		 
 		
		powerManager = (PowerManager) getSystemService (Context.POWER_SERVICE);	
		telephonyManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);	
		
		passcodeContainer = (LinearLayout) findViewById(R.id.content_container);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		passcodeField = (EditText) findViewById(R.id.passcode_field);
		// Disabled so the system keyboard cannot edit it; only the keypad listener writes to it.
		passcodeField.setEnabled(false);

		messageText = (TextView) findViewById(R.id.messageText);

		findViewById(R.id.cancelButton).setOnClickListener(this);
		findViewById(R.id.button_backspace).setOnClickListener(this);
		findViewById(R.id.button_zero).setOnClickListener(digitClickListener);
		findViewById(R.id.button_one).setOnClickListener(digitClickListener);
		findViewById(R.id.button_two).setOnClickListener(digitClickListener);
		findViewById(R.id.button_three).setOnClickListener(digitClickListener);
		findViewById(R.id.button_four).setOnClickListener(digitClickListener);
		findViewById(R.id.button_five).setOnClickListener(digitClickListener);
		findViewById(R.id.button_six).setOnClickListener(digitClickListener);
		findViewById(R.id.button_seven).setOnClickListener(digitClickListener);
		findViewById(R.id.button_eight).setOnClickListener(digitClickListener);
		findViewById(R.id.button_nine).setOnClickListener(digitClickListener);
		

		findViewById(R.id.button_zero).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.button_one).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.button_two).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.button_three).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.button_four).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.button_five).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.button_six).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.button_seven).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.button_eight).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.button_nine).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.cancelButton).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.button_backspace).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));

		dot1 = (ToggleButton) findViewById(R.id.toggleButton1);
		dot2 = (ToggleButton) findViewById(R.id.toggleButton2);
		dot3 = (ToggleButton) findViewById(R.id.toggleButton3);
		dot4 = (ToggleButton) findViewById(R.id.toggleButton4);

		// Applies the shared AppLockUtils typeface to the keypad labels and the message.
		Typeface typeface=AppLockUtils.typeface;

		((TextView) findViewById(R.id.messageText)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView1)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView4)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView2)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView7)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView8)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView9)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView10)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView11)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView12)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView13)).setTypeface(typeface);

		messageText.setTypeface(typeface);

		wrongShakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_animation);
		// When the mismatch shake ends, the listener clears the dots and restores the prompt.
		wrongShakeAnimation.setAnimationListener(new ShakeAnimationListener());

	}

	/**
	 * Lets updateDots run later through a Handler.
	 */
	class UpdateDotsRunnable implements Runnable {

		@Override
		public void run() {
			updateDots();
		}
	}

	private void onPasscodeComplete() {
		// Acts only at exactly four characters. For example, "1234" is stored as the first entry,
		// then "1243" fails to match and the user must try again.
		if (passcodeField.getText().length() == 4) {
			if (firstPasscode == null) {
				messageText.setText("Confirm Passcode");
				firstPasscode = passcodeField.getText().toString();
				passcodeField.setText("");
				enteredPasscode = "";
				enteredDigits.clear();
				// The dots already show four; after 200 ms updateDots sees an empty entry and
				// clears them, so the fourth dot stays visible briefly.
				new Handler().postDelayed(new UpdateDotsRunnable(), 200);
			} else {
				if (passcodeField.getText().toString().equals(firstPasscode)) {

					prefsEditor.putString("password", firstPasscode);
					// commit writes synchronously, so the passcode is stored before the result is
					// returned.
					prefsEditor.commit();
					Toast.makeText(this, "Applock Password Set\n Pass: " + firstPasscode, Toast.LENGTH_LONG).show();
					Intent lockIntent=new Intent();
					lockIntent.putExtra("pass",firstPasscode);
					setResult(RESULT_OK, lockIntent);
					finish();

				} else {
					// firstPasscode is kept, so the next four digits are again compared with the
					// first entry.
					messageText.setText("Wrong Match");
					messageText.setTextColor(Color.RED);
					passcodeField.setText("");
					enteredPasscode = "";
					enteredDigits.clear();
					// The dots stay filled until the shake ends, when ShakeAnimationListener
					// clears them.
					passcodeContainer.startAnimation(wrongShakeAnimation);
					vibrator.vibrate(100);

					
				}
			}
		}
	}

	class ShakeAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			// enteredPasscode is empty by now, so every dot is unchecked and the message goes back
			// to white.
			updateDots();
			messageText.setText("Confirm Passcode");
			messageText.setTextColor(Color.WHITE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}

	void updateDots() {
		// Lengths 0 to 4 fill that many dots from the left; any other length leaves the dots
		// unchanged.
		switch (enteredPasscode.length()) {
		case 0:
			dot1.setChecked(false);
			dot2.setChecked(false);
			dot3.setChecked(false);
			dot4.setChecked(false);
			break;
		case 1:
			dot1.setChecked(true);
			dot2.setChecked(false);
			dot3.setChecked(false);
			dot4.setChecked(false);
			break;
		case 2:
			dot1.setChecked(true);
			dot2.setChecked(true);
			dot3.setChecked(false);
			dot4.setChecked(false);
			break;
		case 3:
			dot1.setChecked(true);
			dot2.setChecked(true);
			dot3.setChecked(true);
			dot4.setChecked(false);
			break;
		case 4:
			dot1.setChecked(true);
			dot2.setChecked(true);
			dot3.setChecked(true);
			dot4.setChecked(true);
			break;
		}
	}

	class DigitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View theButton) {
			// Each digit button appends its digit to both the list and the string, then shows the
			// string in the field.
			switch (theButton.getId()) {
			case R.id.button_one:
				enteredDigits.add("1");
				enteredPasscode = enteredPasscode + "1";
				passcodeField.setText(enteredPasscode);
				break;
			case R.id.button_two:
				enteredDigits.add("2");
				enteredPasscode = enteredPasscode + "2";
				passcodeField.setText(enteredPasscode);
				break;
			case R.id.button_three:
				enteredDigits.add("3");
				enteredPasscode = enteredPasscode + "3";
				passcodeField.setText(enteredPasscode);
				break;
			case R.id.button_four:
				enteredDigits.add("4");
				enteredPasscode = enteredPasscode + "4";
				passcodeField.setText(enteredPasscode);
				break;
			case R.id.button_five:
				enteredDigits.add("5");
				enteredPasscode = enteredPasscode + "5";
				passcodeField.setText(enteredPasscode);
				break;
			case R.id.button_six:
				enteredDigits.add("6");
				enteredPasscode = enteredPasscode + "6";
				passcodeField.setText(enteredPasscode);
				break;
			case R.id.button_seven:
				enteredDigits.add("7");
				enteredPasscode = enteredPasscode + "7";
				passcodeField.setText(enteredPasscode);
				break;
			case R.id.button_eight:
				enteredDigits.add("8");
				enteredPasscode = enteredPasscode + "8";
				passcodeField.setText(enteredPasscode);
				break;
			case R.id.button_nine:
				enteredDigits.add("9");
				enteredPasscode = enteredPasscode + "9";
				passcodeField.setText(enteredPasscode);
				break;
			case R.id.button_zero:
				enteredPasscode = enteredPasscode + "0";
				enteredDigits.add("0");
				passcodeField.setText(enteredPasscode);
				break;
			}
			// The dots update before the completion check, so the fourth digit is visible before
			// any reset.
			updateDots();
			onPasscodeComplete();

		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_backspace:

			if (!enteredDigits.isEmpty()) {
				// The regex ".$" drops the last character; removing the list's last entry keeps
				// both in step.
				enteredPasscode = enteredPasscode.replaceFirst(".$", "");
				enteredDigits.remove(enteredDigits.size() - 1);
				updateDots();
			}

			break;
		case R.id.cancelButton:
			// Returns without storing anything.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onPause() {
		// The delayed check is scheduled only when a telephony service was found, and any earlier
		// pending check is cancelled first.
		if(telephonyManager!=null) {
			if(timer!=null) timer.cancel();
			timer=new Timer();
			// Runs once, 500 ms after the pause, on the Timer's thread.
			timer.schedule(new CallAndForegroundCheckTask(), 500);
		}
		super.onPause();
	}
	class CallAndForegroundCheckTask extends TimerTask {
		@Override
		public void run() {
			try{

			
			// A ringing call or another package in front closes this screen, the list screen and
			// the main screen. Any exception, such as a null foreground package, is printed and
			// skipped.
			if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING
					|| !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())
					
					) {
				if (TimeListApplicationActivity.instance != null) TimeListApplicationActivity.instance.finish();
				if (TimeMainActivity.activeInstance != null) TimeMainActivity.activeInstance.finish();
				finish();
			}
			}catch(Exception e){
				e.printStackTrace();
			}

			// Runs even if the check above already finished the activity; with the screen off, it
			// opens TimeFirstActivity and closes the same screens.
			if (!AppLockUtils.isScreenOn(powerManager)) {
				
				startActivity(new Intent(getApplicationContext(), TimeFirstActivity.class));
				
				
				if (TimeListApplicationActivity.instance != null)
					TimeListApplicationActivity.instance.finish();
				if (TimeMainActivity.activeInstance != null)
					TimeMainActivity.activeInstance.finish();
				
				finish();
			}

		}
	}
	@Override
	protected void onResume() {
		// Fades this screen in over the outgoing one whenever it resumes.
		overridePendingTransition(R.anim.abc_fade_in, android.R.anim.fade_out);
		super.onResume();
	}
}
