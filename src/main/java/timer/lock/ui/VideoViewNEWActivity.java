/*
 * Plays the video whose URI arrives in the "videoPath" extra, full screen and with the screen kept
 * on. The playback position and play state survive recreation through the saved instance state. A
 * loaded interstitial ad is shown on back. It uses the same face-down sensor action and delayed
 * one-second check as the uninstall screen. When that check fires, it closes TimeMainActivity and
 * this screen.
 */
package timer.lock.ui;

import android.app.Activity;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import velrezo.applock.AppLockUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoViewNEWActivity extends Activity {

	VideoView videoView;
	String videoPath;
	
	private MediaController mediaController;
	
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	
	SensorManager sensorManager;
	Sensor faceDownSensor;
	boolean sensorTriggered;
	SharedPreferences prefs;
	public int selectedAction;
	String redirectUrl;
	/**
	 * Stays null if loadAd threw; onBackPressed catches the resulting exception.
	 */
	private InterstitialAd interstitialAd;
	private SensorEventListener sensorListener = new FaceDownSensorListener();
	Timer timer;
	


	/**
	 * Loads at creation so the ad may be ready by the time the user goes back; any failure is
	 * swallowed.
	 */
	private void loadAd() {
		try {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
		} catch (Exception e) {

		}
	}

	@Override
	public void onBackPressed() {
		try {
			// The ad is shown only if it has loaded; super.onBackPressed runs either way, so the
			// player closes behind the ad.
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			}

		} catch (Exception e) {

		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared again in onDestroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video_view_new);
		loadAd();
		View container = findViewById(R.id.mainpane);
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		
		findViewById(R.id.back_layoutt).setOnClickListener(new VideoBackClickListener());
		
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		AppLockUtils.setupRootView(container);
		
		videoView = (VideoView) findViewById(R.id.videoviewnew);

		videoPath = getIntent().getStringExtra("videoPath");

		mediaController = new KeyHandlingMediaController(this);

		videoView.setVideoURI(Uri.parse(videoPath));
		videoView.setMediaController(mediaController);

		// Fresh start: play from 0. Recreation: for example, a rotation while paused at 42000 ms
		// seeks to 42000 and doesn't start.
		int position = 0;
		boolean playFlag = false;
		if (savedInstanceState != null) {
			position = savedInstanceState.getInt("videoPosition");
			playFlag = savedInstanceState.getBoolean("isPlaying");
		} else {
			videoView.start();
		}

		videoView.seekTo(position);

		if (playFlag) {
			videoView.start();
		}
		try{
			if(prefs.getBoolean("faceDown",false)){			
				selectedAction = prefs.getInt("selectedPos",0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
				faceDownSensor = list.get(0);
				sensorManager.registerListener(sensorListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
			
		}catch(Exception e){
			
		}
	}

	/**
	 * Routes the back key that reaches the controller to finish(), which skips onBackPressed and
	 * its ad. The event then goes to the normal MediaController handling.
	 */
	class KeyHandlingMediaController extends MediaController {

		KeyHandlingMediaController(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				VideoViewNEWActivity.this.finish();
			}

			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones read back in onCreate.
		outState.putInt("videoPosition", videoView.getCurrentPosition());
		outState.putBoolean("isPlaying", videoView.isPlaying());
	}

	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		overridePendingTransition(android.R.anim.fade_in,
				R.anim.video_out);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Re-registers the listener removed in onStop, if the face-down feature was set up in
		// onCreate.
		try{
			if(sensorManager!=null)
				sensorManager.registerListener(sensorListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}catch(Exception e){
			
		}
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		try{
			if(sensorManager!=null)
				sensorManager.unregisterListener(sensorListener);
		}catch(Exception e){
			
		}
		// Schedules a single check one second after stopping, replacing any pending one.
		if(telephonyManager!=null){
			if(timer!=null)
				timer.cancel();
			timer = new Timer();
			timer.schedule(new ProtectionCheckTask(), 1000);
		}
		super.onStop();
	}
	
	class FaceDownSensorListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			boolean proceed = true;
			try{			
				// Same thresholds as the uninstall screen: -9.5 fires once, and any z of -9 or
				// above re-arms the action.
				float z = event.values[2];
				// Lifting the phone re-arms the action for the next time it lies face down.
				if (z >= -9)
					sensorTriggered = false;
				// Only a face-down device (z close to -g) triggers the action
				if(z > 9 && z <10){
					proceed = false;
				}else if(z>-10 && z<-9){
					
				}else{
					proceed = false;
				}
				
				// sensorTriggered keeps the action to once each time the phone lies face down.
				if(proceed && !sensorTriggered){
					sensorTriggered = true;
					if(selectedAction == 1){			
						AppLockUtils.launchPackage(getApplicationContext(),getPackageManager(),prefs.getString("Package_Name", null));
					}
					if(selectedAction == 2){
						redirectUrl =  prefs.getString("URL_Name", null);			
						startActivity(new Intent(	Intent.ACTION_VIEW, Uri.parse(redirectUrl)));
					}
					if(selectedAction==0){
						Intent startMain = new Intent(Intent.ACTION_MAIN);
			            startMain.addCategory(Intent.CATEGORY_HOME);
			            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            startActivity(startMain);
					}

				}
			}catch(Exception e){
				
			}		
		}		
	}
	
	// Closes the screens when a call is active, the app left the foreground or the screen went off
	class ProtectionCheckTask extends TimerTask{

		@Override
		public void run() {
			try {
				// Runs on the Timer thread. Unlike the uninstall screen, there is no admin-request
				// guard, and only TimeMainActivity is closed along with this screen.
				if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
					TimeMainActivity.activeInstance.finish();
					finish();
				}

				// When the screen is off, TimeFirstActivity is opened before the two screens
				// close.
				if (!AppLockUtils.isScreenOn(powerManager)) {
					startActivity(new Intent(getApplicationContext(),
							TimeFirstActivity.class));
					TimeMainActivity.activeInstance.finish();
					finish();
				}
			} catch (Exception e) {
			}
		}
	}
	
	class VideoBackClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// The on-screen back control takes the same path as the system back key, including the
			// ad.
			onBackPressed();
		}		
	}
}
