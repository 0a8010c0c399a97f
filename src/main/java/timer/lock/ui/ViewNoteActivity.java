/*
 * Edits a note file named by the "filePath" extra: the file is read into an EditText when it
 * exists and is created empty when it does not. Save writes the text and renames the file, while
 * cancel or back delete it when the "isnew" extra was set. For notes that already existed, an
 * accelerometer listener can run a configured action when the phone is laid face down. onStop
 * unregisters that listener and schedules LockCheckTask one second later, which closes the app's
 * screens once it is no longer in front or the screen is off.
 */
package timer.lock.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import velrezo.applock.AppLockUtils;
import velrezo.applock.ToastHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ViewNoteActivity extends Activity implements View.OnClickListener {
	EditText noteText;
	/**
	 * Same path as filePath; saveNote writes through filePath and then renames this File.
	 */
	File noteFile;
	String filePath;
	AdView adView;
	/**
	 * When true, cancel and back delete noteFile instead of keeping it.
	 */
	boolean isNew;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	SharedPreferences prefs;
	/**
	 * Read from "selectedPos": 0 goes to the home screen, 1 launches a saved package and 2 opens a
	 * saved URL.
	 */
	public int actionType;
	String text = "";
	String urlName;
	SensorManager sensorManager;
	Sensor sensor;

	/**
	 * A latch so the face-down action fires once per time the phone is put down.
	 */
	boolean sensorTriggered;
	private SensorEventListener sensorListener = new FaceDownListener();
	/**
	 * Replaced on each onStop; any earlier timer is cancelled first.
	 */
	Timer timer;

	/**
	 * Writes the text over filePath, then renames noteFile in the same folder to its first 8
	 * characters plus ".txt", e.g. "Shopping list" becomes "Shopping.txt". If that name is taken or
	 * the rename fails, the text stays under the old name. On an I/O error the activity stays open.
	 */
	private void saveNote() {
		try {
			OutputStreamWriter out = new OutputStreamWriter(
					new FileOutputStream(new File(filePath)));
			out.write(noteText.getText().toString());
			out.close();
			String noteTitle = noteText.getText().toString();
			// Texts of 8 characters or fewer are used whole, e.g. "Milk" gives "Milk.txt".
			if (noteTitle.length() > 8) {
				noteTitle = noteTitle.substring(0, 8);
			}
			File newFile = new File(noteFile.getParent() + "/" + noteTitle
					+ ".txt");
			// renameTo would replace another note of that name, so the text then keeps the old name.
			if (!newFile.exists())
				noteFile.renameTo(newFile);
			// Reached only when writing succeeded; an exception skips the result and the finish.
			setResult(RESULT_OK);
			finish();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		if (isNew) {
			// Drops the file made for a new note that was never saved.
			noteFile.delete();
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgSave:
			// Only an empty text is refused; a text of spaces still counts as content.
			if (noteText.getText().toString().length() < 1) {
				ToastHelper.showToast(ViewNoteActivity.this,
						"Can not create empty notes");
			} else {
				// saveNote ends the activity with RESULT_OK only when the note was written.
				saveNote();
			}
			break;
		case R.id.imgCancel:
			if (isNew) {
				noteFile.delete();
			}
			setResult(RESULT_CANCELED);
			finish();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the note is open; onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_view_note);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Ad errors are swallowed so the note still works without an ad view.
		try {
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(new AdRequest.Builder().build());
			adView.setAdListener(new AdListenerImpl());
		} catch (Exception e) {
		}
		AppLockUtils.setupRootView(findViewById(R.id.toolbar));
		findViewById(R.id.noteframe).setBackgroundColor(
				this.getResources().getColor(2131230840));

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		TextView txtNoteTitle = (TextView) findViewById(R.id.txtNoteTitle);
		txtNoteTitle.setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.txtNcancel)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.txtNsave)).setTypeface(AppLockUtils.typeface);
		noteText = (EditText) findViewById(R.id.noteText);
		findViewById(R.id.imgSave).setOnClickListener(this);
		findViewById(R.id.imgCancel).setOnClickListener(this);

		Intent intent = getIntent();
		// filePath must not be null, since new File(null) throws a NullPointerException and
		// onCreate would fail.
		filePath = intent.getStringExtra("filePath");
		isNew = intent.getBooleanExtra("isnew", false);
		noteFile = new File(filePath);
		if (noteFile.exists()) {
			StringBuilder text = new StringBuilder();
			String line;

			try {
				BufferedReader br = new BufferedReader(new FileReader(noteFile));

				while ((line = br.readLine()) != null) {
					// Each line gets "\n" appended, so a file holding "a\nb" loads as "a\nb\n",
					// and saving writes that extra newline back.
					text.append(line + "\n");
				}
				noteText.setText(text);
				br.close();
			} catch (IOException e) {
			}
			// face down
			try {
				// The face-down feature is only armed for notes that already existed when the
				// activity opened.
				if (prefs.getBoolean("faceDown", false)) {
					actionType = prefs.getInt("selectedPos", 0);
					sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
					// get(0) throws when there is no accelerometer; the catch then skips the
					// feature.
					sensor = sensorManager.getSensorList(
							Sensor.TYPE_ACCELEROMETER).get(0);
					sensorManager.registerListener(sensorListener, sensor,
							SensorManager.SENSOR_DELAY_NORMAL);
				}
			} catch (Exception e) {
			}

		} else {
			try {
				noteFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The title shows the current time, not the file's date.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM,d hh:mm:a");
		Date date = Calendar.getInstance().getTime();
		txtNoteTitle.setText(sDateFormat.format(date));
		noteText.setTypeface(AppLockUtils.typeface);
	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.abc_fade_out);
		super.onPause();
	}

	@Override
	protected void onResume() {
		try {
			// sensorManager is only set when onCreate registered the listener, so only those notes
			// re-register here after onStop removed the listener.
			if (sensorManager != null) {
				sensorManager.registerListener(sensorListener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {

		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		try {
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorListener);
			}
		} catch (Exception e) {
		}

		// Cancelling the earlier timer leaves at most one check pending after each stop.
		if (telephonyManager != null) {
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timer.schedule(new LockCheckTask(), 1000);
		}
		super.onStop();
	}

	class AdListenerImpl extends AdListener {
		@Override
		public void onAdLoaded() {
			findViewById(2131427473).setVisibility(View.VISIBLE);
			super.onAdLoaded();
		}
	}

	// face down
	class FaceDownListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// values[2] is the acceleration along the z axis in m/s², about +9.8 face up and
				// about -9.8 face down.
				float valueZ = event.values[2];
				// Lifting the phone re-arms the action for the next time it lies face down.
				if (valueZ >= -9)
					sensorTriggered = false;

				// Readings strictly between 9 and 10 mean face up and do nothing; strictly between
				// -10 and -9, e.g. -9.8, mean face down.
				if (valueZ > 9 && valueZ < 10) {// device is top

				} else if (valueZ > -10 && valueZ < -9) {// device is upside
															// down
					if (!sensorTriggered) {
						// Cleared when the phone is lifted, so the action fires once each time down.
						sensorTriggered = true;
						if (actionType == 1) {
							AppLockUtils.launchPackage(getApplicationContext(),
									getPackageManager(),
									prefs.getString("Package_Name", null));
						}
						if (actionType == 2) {
							// Errors from a missing or unusable URL are swallowed by the outer
							// catch.
							urlName = prefs.getString("URL_Name", null);
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(urlName)));

						}
						// The default action, type 0, brings up the home screen in a new task.
						if (actionType == 0) {
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(startMain);
						}

					}
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs on the Timer thread. Closes all screens if a call is active or another app is in front.
	 * With the screen off it also starts TimeFirstActivity. The import screen is closed only when
	 * it exists; any other exception skips the remaining steps.
	 */
	class LockCheckTask extends TimerTask {
		@Override
		public void run() {
			try {
				if (AppLockUtils.isInCall(telephonyManager)
						|| !AppLockUtils
								.getForegroundPackage(getApplicationContext()).equals(
										getPackageName())) {
					TimeMainActivity.activeInstance.finish();
					if (TimeImportActivity.instance != null)
						TimeImportActivity.instance.finish();
					finish();
				}
				// Runs even when the first check already finished the screens, so both blocks can
				// act in one run.
				if (!AppLockUtils.isScreenOn(powerManager)) { // screen is
																// off

					Intent intent = new Intent(getApplicationContext(),
							TimeFirstActivity.class);
					startActivity(intent);
					TimeMainActivity.activeInstance.finish();
					if (TimeImportActivity.instance != null)
						TimeImportActivity.instance.finish();
					finish();
				}
			} catch (Exception e) {
			}
		}

	}

}
