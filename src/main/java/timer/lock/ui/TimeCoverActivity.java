/*
 * Shows and toggles a "fake cover" setting and, when the face-down preference is on, watches the
 * accelerometer to run a chosen action once each time the phone is laid face down. Enabling the
 * cover goes through TimeCoverTrialActivity, and the flag is saved only when that screen returns
 * RESULT_OK. Disabling it is saved at once. When the activity stops, a one-second timer checks
 * whether the user left the app, took a call or turned the screen off. If so, it finishes this
 * screen and the other screens held in static instance fields.
 */
package timer.lock.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeApplockSettingActivity;
import velrezo.applock.TimeListApplicationActivity;

import java.util.Timer;
import java.util.TimerTask;

public class TimeCoverActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

	/**
	 * Set in onCreate so other screens can reach the live instance; it is not cleared here.
	 */
	public static TimeCoverActivity instance = null;
	
	FrameLayout disableCoverButton, enableCoverButton;
	ImageView coverOffImage, coverOnImage;
	SensorManager sensorManager;
	SharedPreferences.Editor prefsEditor;
	TelephonyManager telephonyManager;
	PowerManager powerManager;
	Sensor sensor;
	/**
	 * Latch that lets the face-down action fire once per placement; the sensor listener clears it
	 * whenever z rises to -9 or above.
	 */
	boolean faceDownTriggered;
	/**
	 * Read from the "selectedPos" preference: 0 goes to the home screen, 1 launches the saved
	 * package, 2 opens the saved URL, and any other value does nothing.
	 */
	public int coverAction;
	SharedPreferences preferences;
	String selectedUrl;
	View contentView;
	private SensorEventListener sensorListener = new FaceDownSensorListener();
	Timer timer;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 131 matches the one used for TimeCoverTrialActivity in onClick, so only
		// that screen's result changes the cover flag.
		if(requestCode==131&&resultCode== Activity.RESULT_OK) {
			Toast.makeText(getApplicationContext(), "Fake Cover has been set", Toast.LENGTH_SHORT).show();
			prefsEditor.putBoolean("isFakeCover", true);
			prefsEditor.commit();
			coverOffImage.setVisibility(View.GONE);
			coverOnImage.setVisibility(View.VISIBLE);
		}else if(requestCode==131&&resultCode!= Activity.RESULT_OK){
			Toast.makeText(getApplicationContext(), "Please complete action to apply cover.", Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Disabling takes effect at once, with no confirmation step.
		case R.id.cover_off:
			coverOffImage.setVisibility(View.VISIBLE);
			coverOnImage.setVisibility(View.GONE);
			prefsEditor.putBoolean("isFakeCover", false);
			prefsEditor.commit();
			Toast.makeText(getApplicationContext(), "Fake Cover Disabled", Toast.LENGTH_SHORT).show();
			break;
		case R.id.cover_on:
			// Enabling is deferred: the flag and icons change in onActivityResult only after the
			// trial screen reports success.
			startActivityForResult(new Intent(getApplicationContext(),TimeCoverTrialActivity.class),131);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_cover_activity);
		instance = this;
		
		try {
			AdRequest adRequest = new AdRequest.Builder().build();
			AdView adView  = (AdView) findViewById(R.id.adView);
			adView.loadAd(adRequest);
		} catch (Exception e) {
			//ad load fail.
		}
		
		contentView = findViewById(R.id.contentFrame);
		AppLockUtils.setupRootView(contentView);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = preferences.edit();
		
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		disableCoverButton = (FrameLayout) findViewById(R.id.cover_off);
		enableCoverButton = (FrameLayout) findViewById(R.id.cover_on);
		
		disableCoverButton.setOnClickListener(this);
		enableCoverButton.setOnClickListener(this);
		
		coverOffImage = (ImageView) findViewById(R.id.cover_off_img);
		coverOnImage = (ImageView) findViewById(R.id.cover_on_img);
		
		// Restores the on/off icons from the saved flag; the layout's default state is assumed to
		// be "off".
		if(preferences.getBoolean("isFakeCover", false)) {
			coverOffImage.setVisibility(View.GONE);
			coverOnImage.setVisibility(View.VISIBLE);
 		}
		
		try {
			// The sensor is set up only when the face-down option is enabled, so sensorManager
			// stays null otherwise and onResume/onStop skip it. Any failure, such as a device with
			// no accelerometer making get(0) throw, is swallowed and leaves face-down inactive.
			if(preferences.getBoolean("faceDown", false)) {
				coverAction = preferences.getInt("selectedPos",0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {}	
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(View parent, String name, Context context,AttributeSet attrs) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			return super.onCreateView(parent, name, context, attrs);
		}else {
			return super.onCreateView(parent, name, context, attrs);
		}
	}
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if(item.getItemId() == android.R.id.home) {
			onBackPressed();
			handled = true;
		}
		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;

	}
	
	@Override
	protected void onPause() {
		overridePendingTransition(0,R.anim.fade_out);
		super.onPause();
	}

	
	@Override
	protected void onResume() {
		try {
			// Re-registers the listener that onStop removed, so readings are taken only while the
			// activity is visible.
			if(sensorManager!=null)
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {}
		overridePendingTransition(R.anim.fade_in,android.R.anim.fade_out);
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		try {
			if(sensorManager!=null)
				sensorManager.unregisterListener(sensorListener);
		} catch (Exception e) {}
		// Any pending check is cancelled before a new one is scheduled, so repeated stops leave
		// only one check pending, 1000 ms after the latest stop.
		if(telephonyManager!=null) {
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timer.schedule(new LockCheckTask(), 1000L);
		}
		super.onStop();
	}
	
	/**
	 * Runs on the Timer's background thread, not the UI thread, and calls finish/startActivity
	 * from there.
	 */
	class LockCheckTask extends TimerTask {

		@Override
		public void run() {

			try {
				// Leaving the app or being in a call closes this screen and the other settings
				// screens without locking. The screen-off check below runs independently, so both
				// branches can act in the same run.
				if(AppLockUtils.isInCall(telephonyManager)
						||!AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())){

					finish();
					if(TimeListApplicationActivity.instance!=null)
						TimeListApplicationActivity.instance.finish();
					if(TimeApplockSettingActivity.activeInstance!=null)
						TimeApplockSettingActivity.activeInstance.finish();
					if(TimeSettingActivity.instance!=null)
						TimeSettingActivity.instance.finish();
					if(TimeMainActivity.activeInstance!=null)
						TimeMainActivity.activeInstance.finish();
				}

				if(!AppLockUtils.isScreenOn(powerManager)) {
					finish();
					if(TimeListApplicationActivity.instance!=null)
						TimeListApplicationActivity.instance.finish();
					if(TimeApplockSettingActivity.activeInstance!=null)
						TimeApplockSettingActivity.activeInstance.finish();
					if(TimeSettingActivity.instance!=null)
						TimeSettingActivity.instance.finish();
					if(TimeMainActivity.activeInstance!=null)
						TimeMainActivity.activeInstance.finish();

					// With the screen off, the app also restarts at TimeFirstActivity, and
					// CLEAR_TOP drops any matching activity above it, so the user returns through
					// that entry screen.
					Intent lockFirstActivity = new Intent(getApplicationContext(),TimeFirstActivity.class);
					lockFirstActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(lockFirstActivity);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	class FaceDownSensorListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// values[2] is acceleration along the axis out of the screen in m/s². Lying face
				// up reads about +9.8, and face down reads about -9.8.
				float z = event.values[2];
				// Lifting the phone re-arms the action for the next time it lies face down.
				if (z >= -9)
					faceDownTriggered = false;
				// device lying face down
				if(!(z>9&&z<10)&&(z>-10&&z<-9)) {
					if(!faceDownTriggered) {
						faceDownTriggered=true;
						if(coverAction==1){
							AppLockUtils.launchPackage(getApplicationContext(), getPackageManager(), preferences.getString("Package_Name",null));
						}
						if(coverAction==2){
							selectedUrl = preferences.getString("URL_Name",null);
							Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(selectedUrl)); 
							startActivity(i);
						}
						if(coverAction==0) {
							Intent newIntent = new Intent(Intent.ACTION_MAIN);
							newIntent.addCategory(Intent.CATEGORY_HOME);
							newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);							
							startActivity(newIntent);
						}
					}
				}
			} catch (Exception e) {}
		}
		
	}
	
	

}
