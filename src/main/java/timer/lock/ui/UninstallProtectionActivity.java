/*
 * Shows the uninstall-protection switch and keeps it in step with device-admin status. Turning the
 * switch on saves "uninstall" and shows an information dialog; its OK opens the system
 * device-admin request. Declining that request or cancelling the dialog unchecks the switch.
 * Unchecking saves false and removes the admin. If the "faceDown" preference is set, an
 * accelerometer listener runs the chosen action when the phone lies face down. Each onStop
 * schedules a check one second later that closes this and other screens during a call, after
 * leaving the foreground, or when the screen is off. adminRequested holds back the
 * foreground-based close while the admin prompt is showing.
 */
package timer.lock.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import droid.deviceadmin.TimeMyAdmin;
import velrezo.applock.AppLockUtils;

import java.util.Timer;
import java.util.TimerTask;

public class UninstallProtectionActivity extends Activity implements OnCheckedChangeListener {

	DevicePolicyManager devicePolicyManager;
	/**
	 * Identifies the TimeMyAdmin receiver; used both to request and to remove admin rights.
	 */
	ComponentName adminComponent;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	
	SensorManager sensorManager;
	Sensor faceDownSensor;
	/**
	 * Set once the face-down action has fired, and cleared when z rises to -9 or above.
	 */
	boolean sensorTriggered;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	/**
	 * Read from "selectedPos": 0 goes to the home screen, 1 launches the stored package, 2 opens
	 * the stored URL.
	 */
	public int selectedAction;
	String redirectUrl;
	
	private SensorEventListener sensorListener = new FaceDownSensorListener();
	/**
	 * Replaced on each onStop, so at most one check is pending.
	 */
	Timer timer;
	
	/**
	 * True from requestAdminPermission until onActivityResult or onStart. It stops
	 * ProtectionCheckTask from closing screens while the system admin prompt is in front.
	 */
	boolean adminRequested;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uninstall_protection);
		AppLockUtils.setupRootView(findViewById(R.id.mainpane));
		
		findViewById(R.id.header).setBackgroundColor(getResources().getColor(R.color.text_color_title));
		
		// Tapping anywhere on the row flips the switch, which then goes through onCheckedChanged.
		findViewById(R.id.protection_layout).setOnClickListener(new ToggleClickListener());
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		
		devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(this,TimeMyAdmin.class);
		
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		protectionSwitch = (SwitchCompat) findViewById(R.id.uninstall_switch);
		// The saved state is applied before the listener is attached, so restoring it shows no
		// dialog and doesn't remove the admin.
		protectionSwitch.setChecked(prefs.getBoolean("uninstall", false));
		protectionSwitch.setOnCheckedChangeListener(this);
		
		findViewById(R.id.back_layout).setOnClickListener(new BackClickListener());

		((TextView)findViewById(R.id.mreg)).setTypeface(AppLockUtils.typeface);
		((TextView)findViewById(R.id.disp)).setTypeface(AppLockUtils.typeface);
		((TextView)findViewById(R.id.newp)).setTypeface(AppLockUtils.typeface);
		((TextView)findViewById(R.id.protection_selection)).setTypeface(AppLockUtils.typeface);

		
		// Any exception here, such as get(0) on an empty sensor list, is swallowed and the
		// listener isn't registered.
		try{
			if(prefs.getBoolean("faceDown",false)){
				selectedAction = prefs.getInt("selectedPos",0);
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				faceDownSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}catch(Exception e){
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		overridePendingTransition(0,R.anim.slide_out_right);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Re-registers the listener that onStop removed; sensorManager is set only if "faceDown"
		// was on when the screen was created.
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
		// Returning from the admin prompt restarts this activity, so the flag is cleared here as
		// well as in onActivityResult.
		adminRequested = false;
	}
	
	@Override
	protected void onStop() {
		try{
			if(sensorManager!=null)
				sensorManager.unregisterListener(sensorListener);
		}catch(Exception e){
			
		}
		// A one-shot check 1000 ms after stopping; any earlier timer is cancelled first.
		if(telephonyManager!=null){
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timer.schedule(new ProtectionCheckTask(), 1000);
		}
		super.onStop();
	}
	
	private void requestAdminPermission(){
		adminRequested = true;
		Intent activateIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		activateIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		activateIntent.putExtra(
				DevicePolicyManager.EXTRA_ADD_EXPLANATION,
				"Admin Permissions need to Prevent application from Uninstallation and disable Applock.");
		// Request code 1 is the case matched in onActivityResult.
		startActivityForResult(activateIntent,1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		adminRequested = false;
		switch (requestCode) {
			case 1:
				if(resultCode!=RESULT_OK){
					Toast.makeText(this, "Without permission Protection will not work", Toast.LENGTH_LONG).show();
					// Unchecking re-enters onCheckedChanged, which saves false and calls
					// removeActiveAdmin.
					protectionSwitch.setChecked(false);
				}
				break;
			default:		
				super.onActivityResult(requestCode, resultCode, data);				
		}
	}
	
	class FaceDownSensorListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			boolean proceed = true;
			try{			
				// values[2] is acceleration on the z axis in m/s². For example, readings of -9.5
				// and then -9.6 fire the action once; -5 re-arms it; a later -9.5 fires it again.
				// A reading of 9.5 (face up) never fires.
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
					// The three checks are independent, but only one value of selectedAction can
					// match.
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
	
	class ConfirmDialogListener implements DialogInterface.OnClickListener{
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Only the OK button leads to the permission request.
			requestAdminPermission();
		}
		
	}
	
	/**
	 * Back or an outside tap on the information dialog unchecks the switch, which also saves
	 * false.
	 */
	class UncheckOnCancelListener implements DialogInterface.OnCancelListener{

		@Override
		public void onCancel(DialogInterface dialog) {
			protectionSwitch.setChecked(false);
		}
		
	}
	
	class BackClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			onBackPressed();
		}		
	}
	
	// Closes the screens when a call is active, the app left the foreground or the screen went off
	class ProtectionCheckTask extends TimerTask{

		@Override
		public void run() {
			try {
				if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
					// While the admin prompt is in front, the foreground package isn't this app,
					// so without this guard the screens would close mid-request.
					if (!adminRequested) {
						TimeMainActivity.activeInstance.finish();
						TimeSettingActivity.instance.finish();
						finish();
					}
				}

				// Independent of the first check, so both can run. Screen off sends the user to
				// TimeFirstActivity before closing these screens.
				if (!AppLockUtils.isScreenOn(powerManager)) {
					startActivity(new Intent(getApplicationContext(),
							TimeFirstActivity.class));
					TimeMainActivity.activeInstance.finish();
					TimeSettingActivity.instance.finish();
					finish();
				}
			} catch (Exception e) {
			}
		}
	}

	SwitchCompat protectionSwitch;
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.uninstall_switch:
				// Saved before the dialog, so "uninstall" stays true until the switch is turned
				// off, even if the request is later declined.
				prefsEditor.putBoolean("uninstall", isChecked);
				prefsEditor.commit();
				if(isChecked){
					AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					builder.setTitle("Information");
					builder.setMessage("By Start Protection, You will be asked to activate Device Administrator Permission for this app." +
							" TimeLock App uses device administrator permission for prevention of accidentaly Uninstallation and nothing else." +
							" To Uninstall this app you need to deactivate device administrator. You can easily deactivate by Turning off Start Protection from the app or you can go to Settings->Security->Device Administrators from your phone anytime.");
					builder.setPositiveButton("OK", new ConfirmDialogListener());
					builder.setOnCancelListener(new UncheckOnCancelListener());
					builder.create().show();
				}
				else
					devicePolicyManager.removeActiveAdmin(adminComponent);
				break;
		}
	}
	
	class ToggleClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			protectionSwitch.setChecked(!protectionSwitch.isChecked());
		}
		
	}
	
}
