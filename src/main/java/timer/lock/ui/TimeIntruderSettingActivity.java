/*
 * Settings screen for intruder detection. Two switches ("isSelfie", "isMute") are saved to the
 * default SharedPreferences each time they toggle. A dialog picks a wrong-password attempt count
 * from 1 to 10, stored as "tryCount". Another row plays a test alarm while a dialog is shown. When
 * the "faceDown" preference is on, an accelerometer listener registered in onCreate and onResume,
 * and unregistered in onStop, runs the action chosen by "selectedPos" once per face-down
 * placement. onStop also schedules a one-second check that closes this and several sibling screens
 * when a call is active, another package is in the foreground, or the screen is off.
 */
package timer.lock.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeApplockSettingActivity;
import velrezo.applock.TimeListApplicationActivity;

import java.util.Timer;
import java.util.TimerTask;

public class TimeIntruderSettingActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	Sensor sensor;

	SensorManager sensorManager;

	MediaPlayer mediaPlayer;

	PowerManager powerManager;
	TelephonyManager telephonyManager;

	SharedPreferences prefs;
	SharedPreferences.Editor prefEditor;
	/**
	 * Latch that makes the face-down action run once per placement; the sensor callback clears it
	 * whenever the phone is lifted past -9 on the z axis.
	 */
	boolean faceDownTriggered;

	/**
	 * Read from the "selectedPos" preference only when face-down is on: 0 goes to the home screen,
	 * 1 launches the stored package, 2 opens the stored URL, and any other value does nothing.
	 */
	public int selectedPos;

	String targetUrl;
	TextView statusText;
	TextView tryCountText;
	SwitchCompat selfieSwitch, muteSwitch;
	View selfieRow, muteRow;

	/**
	 * One listener instance is kept so that onStop can unregister the same object that onCreate
	 * and onResume registered.
	 */
	private SensorEventListener faceDownListener = new FaceDownListener();
	Timer timer;

	class FaceDownListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			try {
				// The z axis of the accelerometer in m/s²: about +9.8 when lying face up and about
				// -9.8 when face down.
				float zAxis = event.values[2];
				// Lifting the phone re-arms the action for the next time it lies face down.
				if (zAxis >= -9)
					faceDownTriggered = false;

				// Example: z = 9.8 takes the flat branch and does nothing; z = -9.5 with the latch
				// clear takes the face-down branch; z = -10.3 falls into the first branch, so no
				// action runs.
				if (zAxis > 9 && zAxis < 10 || zAxis <= -10 && zAxis > -11) {
					// flat

				} else if (zAxis > -10 && zAxis < -9 && !faceDownTriggered) {
					// faced down
					faceDownTriggered = true;

					// The package name comes from "Package_Name" and is null if it was never
					// saved.
					if (selectedPos == 1) {
						AppLockUtils.launchPackage(getApplicationContext(),
								getPackageManager(),
								prefs.getString("Package_Name", null));
					}

					// Any exception from a missing or bad URL is swallowed by the surrounding
					// catch, so nothing opens.
					if (selectedPos == 2) {
						targetUrl = prefs.getString("URL_Name", null);
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(targetUrl));
						startActivity(intent);
					}

					// FLAG_ACTIVITY_NEW_TASK with the HOME category sends the user to the
					// launcher.
					if (selectedPos == 0) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Also fires when onClick toggles a switch from its row. Each change is committed
	 * synchronously through the shared editor.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.selfieSwitch:
			prefEditor.putBoolean("isSelfie", isChecked);
			break;
		case R.id.muteSwitch:
			prefEditor.putBoolean("isMute", isChecked);
			break;
		default:
			break;
		}
		prefEditor.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selfieVideoLayout:
			// Tapping the row flips the switch, and onCheckedChanged then saves the new value.
			selfieSwitch.setChecked(!selfieSwitch.isChecked());
			break;

		case R.id.retryLayout:
			// Dialog index 0..9 maps to attempt counts 1..10.
			final CharSequence[] items = { "1 times", "2 times", "3 times",
					"4 times", "5 times", "6 times", "7 times", "8 times",
					"9 times", "10 times" };

			AlertDialog.Builder builder;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				builder = new AlertDialog.Builder(this,
						android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			builder.setTitle("Wrong Password attempts");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					dialog.dismiss();

					// Example: choosing the third entry gives item = 2, so the label shows "3
					// times" and 3 is stored.
					tryCountText.setText((item + 1) + " times");
					prefEditor.putInt("tryCount", item + 1);
					prefEditor.commit();
				}
			});
			builder.create().show();

			break;

		case R.id.muteSoundLayout:
			muteSwitch.setChecked(!muteSwitch.isChecked());
			break;

		// The test alarm starts playing before the dialog appears and stops when the dialog closes.
		case R.id.intruderSoundLayout:
			// Releasing the previous player stops an alarm that is still playing from an earlier
			// tap before a new one starts.
			if (mediaPlayer != null)
				mediaPlayer.release();
			mediaPlayer = MediaPlayer.create(getApplicationContext(),
					R.raw.intruder_alarm);
			mediaPlayer.start();
			final Dialog dialog = new Dialog(this, R.style.TransparentDialog);
			final View dialogView = getLayoutInflater().inflate(
					R.layout.dialog_alarm_test, null);
			dialogView.findViewById(R.id.closeButton).setOnClickListener(
					new DialogDismissListener(dialog));
			// Closing by the button, back or an outside tap all pass through this listener, so
			// each of them stops the alarm.
			dialog.setOnDismissListener(new AlarmStopListener());
			dialog.setContentView(dialogView);
			dialog.show();
			Animation animation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.zoom_out_fast);
			// Chains a rotate animation after the zoom finishes.
			animation.setAnimationListener(new ViewAnimationListener(dialogView));
			dialogView.startAnimation(animation);
			break;

		default:
			break;
		}
	}

	/**
	 * Starts the rotate animation on the dialog view once the first animation ends.
	 */
	class ViewAnimationListener implements Animation.AnimationListener {

		private final View animatedView;

		ViewAnimationListener(View animatedView) {
			this.animatedView = animatedView;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Animation rotateAni = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.rotate);
			animatedView.startAnimation(rotateAni);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Nulls the player after release so that onDestroy and the next test tap skip it.
	 */
	class AlarmStopListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	class DialogDismissListener implements View.OnClickListener {

		private final Dialog dialog;

		DialogDismissListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timelock_intruder_setting);

		// Initialize variables
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		bannerView = findViewById(R.id.adViewLayout);
		try {
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.loadAd(adRequest);

		} catch (Exception e) {
		}
		AppLockUtils.setupRootView(bannerView);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The preferences and the single editor are shared by all of the save paths in this
		// activity.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefEditor = prefs.edit();

		TextView headerText = (TextView) findViewById(R.id.headerText);
		headerText.setTypeface(AppLockUtils.typeface);

		statusText = (TextView) findViewById(R.id.statusText);
		statusText.setTypeface(AppLockUtils.typeface);
		// Computed once here from "isSelfie", which defaults to true to match the switch.
		statusText
				.setText("Intruder Detector is turned "
						+ (prefs.getBoolean("isSelfie", true) ? "ON" : "OFF"));

		tryCountText = (TextView) findViewById(R.id.retryText);
		tryCountText.setTypeface(AppLockUtils.typeface);
		// The default of 1 matches the first dialog entry.
		tryCountText.setText(prefs.getInt("tryCount", 1)
				+ " times");

		TextView selfieText = (TextView) findViewById(R.id.selfieText);
		selfieText.setTypeface(AppLockUtils.typeface);

		TextView muteText = (TextView) findViewById(R.id.muteText);
		muteText.setTypeface(AppLockUtils.typeface);

		TextView alarmText = (TextView) findViewById(R.id.alarmText);
		alarmText.setTypeface(AppLockUtils.typeface);

		selfieSwitch = (SwitchCompat) findViewById(R.id.selfieSwitch);
		muteSwitch = (SwitchCompat) findViewById(R.id.muteSwitch);
		// Checked states are restored before the listeners are attached, so the restore writes
		// nothing back.
		selfieSwitch.setChecked(prefs.getBoolean("isSelfie", true));
		muteSwitch.setChecked(prefs.getBoolean("isMute", true));

		selfieSwitch.setOnCheckedChangeListener(this);
		muteSwitch.setOnCheckedChangeListener(this);

		selfieRow = findViewById(R.id.selfieVideoLayout);
		muteRow = findViewById(R.id.muteSoundLayout);

		findViewById(R.id.retryLayout).setOnClickListener(this);
		findViewById(R.id.intruderSoundLayout).setOnClickListener(this);
		selfieRow.setOnClickListener(this);
		muteRow.setOnClickListener(this);

		try {
			// sensorManager is assigned only in this branch; onResume and onStop test it for null
			// to tell whether face-down is active.
			if (prefs.getBoolean("faceDown", false)) {
				selectedPos = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				// Uses the first accelerometer. If the list is empty, get(0) throws and the catch
				// leaves the listener unregistered.
				sensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(faceDownListener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}

		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onDestroy() {

		// Releases a test alarm that is still active when the activity is destroyed.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The action-bar up arrow behaves like the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {

		try {
			if (sensorManager != null) {

				// Re-registers the listener that onStop removed.
				sensorManager.registerListener(faceDownListener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}
		super.onResume();
	}

	@Override
	protected void onStop() {

		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(faceDownListener);
			}
		} catch (Exception e) {
		}

		// Cancelling the earlier timer keeps only one pending check.
		if (telephonyManager != null) {
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			// Runs once, 1000 ms later, on the Timer's background thread rather than the UI
			// thread.
			timer.schedule(new SecurityCheckTask(), 1000L);
		}

		super.onStop();
	}

	/**
	 * Both checks can run in the same pass. Any exception is printed and stops the remaining
	 * steps. The sibling screens are reached through their static instance fields.
	 */
	class SecurityCheckTask extends TimerTask {
		@Override
		public void run() {
			try {
				if (AppLockUtils.isInCall(telephonyManager)
						|| !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
					finish();
					if (TimeListApplicationActivity.instance != null) {
						TimeListApplicationActivity.instance.finish();
					}
					if (TimeApplockSettingActivity.activeInstance != null) {
						TimeApplockSettingActivity.activeInstance.finish();
					}

					if (TimeAppIntruderActivity.instance != null) {
						TimeAppIntruderActivity.instance.finish();
					}
					if (TimeSettingActivity.instance != null) {
						TimeSettingActivity.instance.finish();
					}
					TimeMainActivity.activeInstance.finish();
				}

				// On screen-off it closes the same screens and then starts TimeFirstActivity with
				// CLEAR_TOP.
				if (!AppLockUtils.isScreenOn(powerManager)) {
					finish();
					if (TimeListApplicationActivity.instance != null) {
						TimeListApplicationActivity.instance.finish();
					}
					if (TimeApplockSettingActivity.activeInstance != null) {
						TimeApplockSettingActivity.activeInstance.finish();
					}
					if (TimeAppIntruderActivity.instance != null) {
						TimeAppIntruderActivity.instance.finish();
					}
					if (TimeSettingActivity.instance != null) {
						TimeSettingActivity.instance.finish();
					}
					TimeMainActivity.activeInstance.finish();

					Intent restartIntent = new Intent(getApplicationContext(), TimeFirstActivity.class);
					restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(restartIntent);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Root of the ad layout, handed to AppLockUtils.setupRootView in onCreate.
	 */
	View bannerView;
}
