/*
 * Shows one captured intruder photo full screen, with the time and target app name taken from the
 * launching intent, plus an ad banner. When the "faceDown" preference is on, an accelerometer
 * listener runs while the screen is visible. Each time the phone is laid face down, it performs
 * the action chosen by "selectedPos": go home, launch a saved package, or open a saved URL. onStop
 * unregisters that listener and schedules a one-second check that closes the app's screens when
 * the user has left the app or the screen is off. Inner listeners serve dialog buttons that delete
 * the photo with its log record or copy it into a private folder.
 */
package timer.lock.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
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
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import droid.photoview.TimePhotoView;

import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeApplockSettingActivity;
import velrezo.applock.TimeListApplicationActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class TimeExpandIntruderActivity extends Activity {
	/**
	 * Image file path from the "path" extra; the delete and copy listeners use it both as the file
	 * and as the log record key.
	 */
	String photoPath;
	TelephonyManager telephonyManager;
	PowerManager powerManager;
	/**
	 * Set from "selectedPos" only when faceDown is on: 0 goes home, 1 launches the saved package,
	 * 2 opens the saved URL, and any other value does nothing.
	 */
	public int mode;
	
	SharedPreferences prefs;
	SensorManager sensorManager;
	Sensor sensor;
	
	private SensorEventListener sensorListener = new TiltListener();
	boolean triggered;
	String url;
	/**
	 * Holds at most one pending SessionCheckTask; onStop cancels the previous timer before
	 * creating a new one.
	 */
	Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen_intruder_selfie);
		
		// A missing view or a failed ad load is swallowed so the photo screen still opens.
		try{
			AdRequest adRequest = new AdRequest.Builder().build();  
			AdView adView = (AdView) findViewById(R.id.adView2);
			adView.loadAd(adRequest); 
		}catch(Exception e){
			
		}

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new IntruderPhotoBackClickListener(TimeExpandIntruderActivity.this));
		
		ImageButton deleteButton = (ImageButton) findViewById(R.id.btn_copy_selfie);
		deleteButton.setOnClickListener(new DeleteSelfieListener(this));
		
		ImageButton lockButton = (ImageButton) findViewById(R.id.btn_share_selfie);
		lockButton.setOnClickListener(new LockSelfieListener(this));
	
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
	

		String time = getIntent().getStringExtra("time");
		String appName = getIntent().getStringExtra("appName");
		photoPath = getIntent().getStringExtra("path");
		// List position of this photo, defaulting to 0, handed back to
		// TimeAppIntruderActivity.removePhoto on delete.
		photoPos = getIntent().getIntExtra("pos", 0);

		TextView timeView = (TextView) findViewById(R.id.spy_time);
		timeView.setText(time);
		TextView msg = (TextView) findViewById(R.id.spy_msg);
		msg.setText("This guy is trying to break in your " + appName + ". we catch him.");
		
		Glide.with(TimeExpandIntruderActivity.this).load(photoPath).into(
				(TimePhotoView) findViewById(R.id.spy_image));
		
		try{
			// With faceDown off, sensorManager stays null, so onResume and onStop skip all sensor
			// work.
			if(prefs.getBoolean("faceDown", false)){
				mode = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		    // Takes the first accelerometer; on a device with none, get(0) throws and the catch
		    // leaves the face-down action off.
		    sensor = sensorManager.getSensorList(
		      Sensor.TYPE_ACCELEROMETER).get(0);

		    sensorManager.registerListener(sensorListener, 
		      sensor, 
		      SensorManager.SENSOR_DELAY_NORMAL);			
			}
		}catch(Exception e){
			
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
	protected void onPause(){
		// Sets the exit animation before the pause completes.
		overridePendingTransition(0, R.anim.scale_down_still);
		super.onPause();
	}
	
	@Override
	protected void onResume() {  
		try{
	  // Registers the listener again after onStop removed it, so tilt events are handled only
	  // while this screen is visible.
	  if (sensorManager != null) 
    sensorManager.registerListener(sensorListener, 
      sensor, 
      SensorManager.SENSOR_DELAY_NORMAL);			
		}catch(Exception e){}
	  super.onResume();
	 }
	
	@Override
	protected void onStart(){
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		try{
			if (sensorManager != null) 
				sensorManager.unregisterListener(sensorListener);			
		}catch(Exception e){}

		if(telephonyManager != null) {
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			// Runs the check once, 1000 ms later on the Timer's own thread, not the UI thread.
			timer.schedule(new SessionCheckTask(), 1000);
		}
		super.onStop();
	}
	
	// Reacts once when the device is turned face down
	class TiltListener implements SensorEventListener {  
		  
		 @Override  
		 public void onAccuracyChanged(Sensor sensor, int accuracy) {  
		 }  
		  
		 @Override  
		 public void onSensorChanged(SensorEvent event) {  
		 
		   try{
		        // values[2] is acceleration along the screen's normal in m/s², about +9.8 face up
		        // and about -9.8 face down.
		        float zAxis = event.values[2];
		        // Lifting the phone re-arms the action for the next time it lies face down.
		        if (zAxis >= -9)
		        	triggered = false;
		  
		        // Passes only for z strictly between -10 and -9: -9.8 fires, while -9.0 and -10.0
		        // do not; at -9.0 the reset above also re-arms the action.
		        if (!(zAxis>9 && zAxis<10) && zAxis>-10 && zAxis<-9) {  
		         // triggered keeps the action to once each time the phone lies face down.
		         if (!triggered) { 
		          triggered = true;  
	
		          if (mode == 1){
		        		// Any exception from a missing package or a failed launch is swallowed by
		        		// the outer catch.
		        		AppLockUtils.launchPackage(getApplicationContext(), 
		        				getPackageManager(), 
		        				prefs.getString("Package_Name", null) );  
		          }
		          if (mode == 2){
		            url = prefs.getString("URL_Name", null);
		            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); 
		          }
		          
		          if (mode == 0){
		        	  	Intent startMain = new Intent(Intent.ACTION_MAIN);
					    	startMain.addCategory(Intent.CATEGORY_HOME);
					    	// Starting the home screen as a new task moves this app into the
					    	// background.
					    	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    	startActivity(startMain);
		          }

		         }  
		        }  
		   }catch(Exception e){}		  
		 }  
	}
	
	// Closes the app's screens once it is no longer in the foreground or the screen is off
	class SessionCheckTask extends TimerTask {
		@Override
		public void run() {
			try{
				// Runs when a call is active or another package is in the foreground: finishes
				// this screen and every other app screen that still holds a static instance; null
				// checks skip screens that are not open.
				if (AppLockUtils.isInCall(telephonyManager) || 
						(!AppLockUtils.getForegroundPackage(TimeExpandIntruderActivity.this.getApplicationContext()).equals(TimeExpandIntruderActivity.this.getPackageName()))
						){
					
					TimeExpandIntruderActivity.this.finish();
					if(TimeListApplicationActivity.instance != null)
						TimeListApplicationActivity.instance.finish();
					if(TimeApplockSettingActivity.activeInstance != null)
						TimeApplockSettingActivity.activeInstance.finish();
					
					if(TimeAppIntruderActivity.instance != null)
						TimeAppIntruderActivity.instance.finish();
					
					if(TimeSettingActivity.instance != null)
						TimeSettingActivity.instance.finish();
					
					if(TimeMainActivity.activeInstance != null)
						TimeMainActivity.activeInstance.finish();
				}
				
				// Checked independently of the test above, so both can fire in one pass. After
				// closing the screens, it starts TimeFirstActivity with CLEAR_TOP, which forwards
				// to TimeClockActivity6.
				if(!AppLockUtils.isScreenOn(powerManager)){
					TimeExpandIntruderActivity.this.finish();
					if(TimeListApplicationActivity.instance != null)
						TimeListApplicationActivity.instance.finish();
					if(TimeApplockSettingActivity.activeInstance != null)
						TimeApplockSettingActivity.activeInstance.finish();
					
					if(TimeAppIntruderActivity.instance != null)
						TimeAppIntruderActivity.instance.finish();
					
					if(TimeSettingActivity.instance != null)
						TimeSettingActivity.instance.finish();
					
					if(TimeMainActivity.activeInstance != null)
						TimeMainActivity.activeInstance.finish();
					
					Intent timeLocker = new Intent(TimeExpandIntruderActivity.this.getApplicationContext(), TimeFirstActivity.class);
					timeLocker.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(timeLocker);
				}
				
			}catch(Exception e){
				// Catching here keeps an exception from ending the Timer's thread.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Dismisses its dialog and does nothing else.
	 */
	class DialogDismissListener implements View.OnClickListener {
		private final Dialog dialog;

		DialogDismissListener(Dialog dialog) {
			this.dialog = dialog;
		}

		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	/**
	 * Behaves the same as DialogDismissListener: it only dismisses its dialog.
	 */
	class DialogCloseListener implements View.OnClickListener {
		private final Dialog dialog;

		DialogCloseListener(Dialog dialog) {
			this.dialog = dialog;
		}

		public void onClick(View v) {
			dialog.dismiss();
		}
	}

	class DeleteIntruderListener implements View.OnClickListener {
		private final Dialog dialog;

		DeleteIntruderListener(Dialog dialog) {
			this.dialog = dialog;
		}

		public void onClick(View v) {
			// Order: remove the log record keyed by path, delete the file, drop the list entry at
			// photoPos, then close this screen and the dialog.
			new IntruderLogStore(getApplicationContext()).removeRecord(photoPath);
			
			File file = new File(photoPath);
			file.delete();

			TimeAppIntruderActivity.instance.removePhoto(photoPos);
			TimeExpandIntruderActivity.this.finish();
			dialog.dismiss();
		}
	}
	
	class CopyPhotoListener implements View.OnClickListener {
		private final Dialog dialog;

		CopyPhotoListener(Dialog dialog) {
			this.dialog = dialog;
		}

		public void onClick(View v) {
			boolean notCopied = true;
			// Destination folder inside the app's private files directory.
			File dir = new File(getFilesDir() + "/locker1762/IntruderSelfie");
			// Recorded before mkdir so that later code knows whether this copy created the folder.
			boolean dirExisted = dir.exists();
    	if (!dirExisted)
    		dir.mkdir();
			
		  try{
		  	// Keeps the original file name; commons-io overwrites an existing file of the same
		  	// name.
		  	FileUtils.copyFile(
		  			new File(photoPath),
		  			new File(dir, new File(photoPath).getName()));
		  	// Cleared only after copyFile returns without throwing.
		  	notCopied = false;
		  	Toast.makeText(getApplicationContext(), "Photo copied to locker", Toast.LENGTH_SHORT).show();
		  }catch(IOException e){
		
		  }
		  
			if(!notCopied){
				// Example: the first copy creates the folder, so dirExisted is false and the
				// folder is added to the main screen; later copies find it existing and skip this
				// step.
				if(TimeMainActivity.activeInstance != null && !dirExisted){
			  	TimeMainActivity.activeInstance.addIntruderSelfie(dir.getAbsolutePath());
				}
			}else{
				Toast.makeText(getApplicationContext(), "error, not copied", Toast.LENGTH_SHORT).show();
			}
			
			dialog.dismiss();
		}
	}
	
	int photoPos;

}
