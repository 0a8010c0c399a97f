/*
 * Settings screen for the lock app. It loads stored preferences into switches and labels when
 * created, and writes each change back through one shared preferences editor. Tapping a row mostly
 * flips the matching switch, so onCheckedChanged is where those preferences get saved. A face-down
 * accelerometer listener runs the chosen action, which is to open an app, open a URL or go to the
 * home screen; the listener is registered and unregistered as the switch and the lifecycle change.
 * The target is chosen through onOptionSelected, the app picker or the URL dialog, and each of
 * these records selectedPos. On stop, a timer task one second later closes the screens if the user
 * left the app, a call is active or the screen is off.
 */
package timer.lock.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeApplockSettingActivity;
import droid.files.config.AdConfig;
import adapter.AppListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click, switch and radio-choice listener, so one onClick and one onCheckedChanged
 * dispatch by view id for every wired row and switch.
 */
public class TimeSettingActivity extends Activity
		implements OnClickListener, OnCheckedChangeListener, RadioChoiceDialog.RadioChoiceListener {

	RelativeLayout adContainer;
	/**
	 * Assigned in onCreate and passed as the context for applyTheme and the more-options dialog;
	 * it holds the most recently created instance.
	 */
	public static TimeSettingActivity instance;

	TextView emailLabel;
	SharedPreferences.Editor prefsEditor;
	SharedPreferences prefs;
	TextView intervalLabel;
	SwitchCompat faceDownSwitch;
	/**
	 * Mirrors the stored faceDown preference; onCreate, onResume and onStop register or unregister
	 * the accelerometer listener only when it is true.
	 */
	boolean faceDownEnabled;
	/**
	 * Cleared when the phone is lifted, so the face-down action fires once each time it lies face
	 * down.
	 */
	boolean faceDownTriggered;
	SwitchCompat equalSwitch;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	String selectedPackage;
	String selectedUrl;
	AdView adView;
	View nightModeOverlay;
	SwitchCompat nightModeSwitch;
	TextView selectionLabel;
	String launchUrl;
	Sensor accelerometer;
	SensorManager sensorManager;
	boolean hasAccelerometer;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    SwitchCompat fingerprintSwitch;
    /**
     * Choice last passed to onOptionSelected; for choices 1 and 2 it is replaced by selectedPos
     * when selectionPending is set, and an invalid URL sets it back to 2.
     */
    public int pendingChoice;
    /**
     * Set to 1 after an app pick and to 2 after any OK press in the URL dialog.
     */
    int lastChangeType;
    /**
     * Face-down target: 0 goes to the home screen, 1 launches the stored package and 2 opens the
     * stored URL; it is persisted under selectedPos.
     */
    public int selectedPos;
    /**
     * Set by an app pick and by a face-down URL launch; cleared by a URL cancel or an invalid URL.
     */
    boolean selectionPending = false;
    /**
     * Holds the lock check scheduled in onStop, so that a later stop can cancel it first.
     */
    Timer timer;
    /**
     * Attached to the fingerprint row when the switch is disabled; the toast text comes from the
     * row's tag, which onCreate sets.
     */
    View.OnClickListener hintClickListener = new FingerprintHintListener();

    @TargetApi(VERSION_CODES.LOLLIPOP)
    private void showIntervalDialog() {
        // values and items are parallel, so the tapped index picks both the label and the stored
        // seconds; for example, index 2 shows 4 sec and stores 4.
        int[] values = new int[]{1, 2, 4, 8, 20, 40, 60};
        CharSequence[] items = new CharSequence[]{"1 sec", "2 sec", "4 sec", "8 sec", "20 sec", "40 sec", "1 min"};
        // Uses the Material alert theme only on Lollipop and later; older releases get the default
        // dialog theme.
        Builder builder = VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP ? new Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new Builder(this);
        builder.setTitle("Select Slideshow Interval");
        builder.setItems(items, new IntervalPickListener(items, values));
        builder.create().show();
    }

    private SensorEventListener faceDownListener = new FaceDownSensorListener();

	/**
	 * Keeps only the installed apps that the package manager can give a launch intent for, so
	 * every entry in the picker can be started by the face-down action; the result is empty if
	 * none qualify.
	 */
	public List<ApplicationInfo> getLaunchableApps(Context context) {
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		List<ApplicationInfo> launchableApps = new ArrayList();
		Iterator iterator = installedApplications.iterator();
		while(iterator.hasNext()) {
			ApplicationInfo applicationInfo = (ApplicationInfo)iterator.next();
			if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null) {
				launchableApps.add(applicationInfo);
			}
		}
		return launchableApps;
	}

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public void showUrlDialog() {
        Builder builder = VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP ? new Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new Builder(this);
        builder.setTitle("New Website");
        // The null button listeners are placeholders. UrlDialogShowListener swaps in handlers that
        // dismiss the dialog themselves, so an invalid URL leaves the dialog open.
        builder.setMessage("Enter your URL here").setPositiveButton("OK", null).setNegativeButton("CANCEL", null);
        // Not cancelable, so back or a tap outside cannot close it; only CANCEL or a valid OK
        // does.
        builder.setCancelable(false);
        EditText editText = new EditText(getApplicationContext());
        editText.setTextColor(Color.BLACK);
        editText.setTypeface(AppLockUtils.typeface);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        AlertDialog alertDialog = builder.create();
        alertDialog.setView(editText);
        alertDialog.setOnShowListener(new UrlDialogShowListener(alertDialog, editText));
        alertDialog.show();
	}
	
	/**
	 * Builds a plain dialog that lists the launchable apps; AppPickListener saves the choice and
	 * dismisses the dialog.
	 */
	public void showAppPicker() {
		final List<ApplicationInfo> allInstalledApplications = this.getLaunchableApps(this);
		AppListAdapter arrayAdapter = new AppListAdapter(this, allInstalledApplications, this.getPackageManager());
		
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.app_list_layout);
		
		ListView listView = (ListView) dialog.findViewById(R.id.appListView);
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(new AppPickListener(dialog));
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 87 is the request code used for update_email. The label is refreshed only when the email
		// screen reports success.
		if (requestCode == 87 && resultCode == RESULT_OK) {
			this.emailLabel.setText(this.prefs.getString("regEmail", "you did not set any e-mailId to recover password"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    @TargetApi(VERSION_CODES.HONEYCOMB_MR1)
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each branch stages its preference in the shared editor, and the commit after the switch
        // writes it.
        switch (buttonView.getId()) {
            case R.id.fingerprintSwitch:
                this.prefsEditor.putBoolean("isFinger", isChecked);
                if (!isChecked) {
                    Toast.makeText(getApplicationContext(), "Fingerprint Disabled", Toast.LENGTH_SHORT).show();
                    break;
                }
                Toast.makeText(getApplicationContext(), "Fingerprint enabled for calculator and App lock", Toast.LENGTH_SHORT).show();
                break;
            case R.id.needEqual:
                this.prefsEditor.putBoolean("needEqual", isChecked);
                if (isChecked) {
                    Toast.makeText(getApplicationContext(), "Remember to press = button after enter correct password into calculator", Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case R.id.nightModeSwitch:
                // Updates the static flag that onCreate reads to restore the switch, as well as
                // the stored preference.
                AppLockUtils.nightMode = isChecked;
                this.prefsEditor.putBoolean("isNightMode", isChecked);
                if (isChecked) {
                    // Made visible before fading in because onCreate hides it; fading out leaves
                    // it visible at zero alpha.
                    this.nightModeOverlay.setVisibility(View.VISIBLE);
                    this.nightModeOverlay.animate().alpha(1.0f);
                } else {
                    this.nightModeOverlay.animate().alpha(0.0f);
                }
                break;
            case R.id.faceDownSwitch:
                if (isChecked) {
                    // Without an accelerometer the switch is turned back off, which re-enters this
                    // method with isChecked false and stores faceDown as false.
                    if (this.hasAccelerometer) {
                        this.prefsEditor.putBoolean("faceDown", true);
                        this.prefsEditor.commit();
                        // faceDownEnabled follows the switch, so onResume and onStop register and
                        // unregister by its current state.
                        this.faceDownEnabled = true;
                        this.sensorManager.registerListener(this.faceDownListener, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                        break;
                    }
                    Toast.makeText(getApplicationContext(), "Accelerometer sensor is not preset to avail this function.", Toast.LENGTH_LONG).show();
                    this.faceDownSwitch.setChecked(false);
                    break;
                }
                this.prefsEditor.putBoolean("faceDown", false);
                this.prefsEditor.commit();
                this.faceDownEnabled = false;
                this.sensorManager.unregisterListener(this.faceDownListener);
                break;
            case R.id.stealthModeSwitch:
                this.prefsEditor.putBoolean("stealthMode", isChecked);
                break;
        }
        this.prefsEditor.commit();
    }

	@Override
	public void onClick(View view) {
		Intent intent;
		FragmentManager fragmentManager;
		switch (view.getId()) {
			case R.id.settings_more_button:
				AppDialogs.showSimpleDialog(instance);
				break;
			case R.id.sett_rating:
				// Opens this app's store listing, built from its own package name.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
				startActivity(intent);
				break;
			case R.id.settingsInterval:
				showIntervalDialog();
				break;
			case R.id.update_email:
				// Started for a result so that onActivityResult can refresh the email label; the
				// email screen also receives fromReset set to true.
				intent = new Intent(getApplicationContext(), TimeSetEmailActivity.class);
				intent.putExtra("fromReset", true);
				startActivityForResult(intent, 87);
				overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
				break;
			case R.id.nightModeSlider:
				// Slider rows only flip their switch, and the switch's change listener does the
				// saving, so tapping the row acts the same as tapping the switch.
				this.nightModeSwitch.setChecked(!this.nightModeSwitch.isChecked());
				break;
			case R.id.infoIconUninstall:
				// Clears the isNew flag before opening the uninstall protection screen.
				this.prefsEditor.putBoolean("isNew", false);
				this.prefsEditor.commit();
				startActivity(new Intent(getApplicationContext(), UninstallProtectionActivity.class));
				break;
			case R.id.change_login_pass:
				intent = new Intent(getApplicationContext(), TimeChangePasscodeActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, 0);
				break;
			case R.id.faceDownSlider:
				this.faceDownSwitch.setChecked(!this.faceDownSwitch.isChecked());
				break;
			case R.id.back_button_setting:
				onBackPressed();
				break;
			case R.id.settingsAppChoice:
				fragmentManager = getFragmentManager();
				RadioChoiceDialog radioChoiceDialog = new RadioChoiceDialog();
				Bundle bundle = new Bundle();
				// Passes the current selectedPos as position; the dialog's choice comes back
				// through onOptionSelected, this activity's RadioChoiceListener callback.
				bundle.putInt("position", this.selectedPos);
				radioChoiceDialog.setArguments(bundle);
				radioChoiceDialog.show(fragmentManager, "alert_dialog_radio");
				break;
			case R.id.equalSlider:
				this.equalSwitch.setChecked(!this.equalSwitch.isChecked());
				break;
			case R.id.fingerprintSlider:
					this.fingerprintSwitch.setChecked(!this.fingerprintSwitch.isChecked());
				break;
			case R.id.appLockStrip:
				intent = new Intent(getApplicationContext(), TimeApplockSettingActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out);
		}
	}

	@Override
	@TargetApi(VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calc_setting);
		// Assigned before anything else in setup because applyTheme later in this method and the
		// more-options dialog use it.
		instance = this;
		// Ad loading is wrapped so that a missing or failing ad view does not stop the screen from
		// opening.
		try{
			adView = (AdView)findViewById(R.id.adSettingBanner);
			AdRequest adRequest=new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setAdListener(new ActivityAdListener());
		}catch(Exception ignore){}
		findViewById(R.id.commonDivider).setBackgroundColor(getResources().getColor(R.color.blueTextColor));
		this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.telephonyManager =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.prefsEditor = this.prefs.edit();
		this.nightModeOverlay = findViewById(R.id.nightModeOverlay);
		this.adContainer = (RelativeLayout) findViewById(R.id.adContainer);
		this.adContainer.setOnClickListener(this);
		// hideAd defaults to true, so the ad container shows only when that preference was stored
		// as false and AdConfig has ads enabled.
		if (this.prefs.getBoolean("hideAd", true) || !AdConfig.adsEnabled) {
			this.adContainer.setVisibility(View.GONE);
		}
        findViewById(R.id.change_login_pass).setOnClickListener(this);
        findViewById(R.id.faceDownSlider).setOnClickListener(this);
        findViewById(R.id.settingsAppChoice).setOnClickListener(this);
        findViewById(R.id.infoIconUninstall).setOnClickListener(this);
        findViewById(R.id.update_email).setOnClickListener(this);
        findViewById(R.id.nightModeSlider).setOnClickListener(this);
        findViewById(R.id.settingsInterval).setOnClickListener(this);
        findViewById(R.id.equalSlider).setOnClickListener(this);
        findViewById(R.id.sett_rating).setOnClickListener(this);
		findViewById(R.id.appLockStrip).setOnClickListener(this);
        findViewById(R.id.back_button_setting).setOnClickListener(this);
        findViewById(R.id.settings_more_button).setOnClickListener(this);
		nightModeSwitch = (SwitchCompat) findViewById(R.id.nightModeSwitch);
		AppLockUtils.applyTheme(instance);
		// Each switch receives its stored state before its change listener is attached, so
		// restoring the state neither re-saves preferences nor shows toasts.
		nightModeSwitch.setChecked(AppLockUtils.nightMode);
		nightModeOverlay.setVisibility(View.GONE);
		AppLockUtils.initOverlay(nightModeOverlay);
		fingerprintSwitch = (SwitchCompat) findViewById(R.id.fingerprintSwitch);
		nightModeSwitch.setOnCheckedChangeListener(this);
        this.faceDownSwitch = (SwitchCompat) findViewById(R.id.faceDownSwitch);
				faceDownEnabled = this.prefs.getBoolean("faceDown", false);
				this.faceDownSwitch.setChecked(faceDownEnabled);
				this.faceDownSwitch.setOnCheckedChangeListener(this);
        this.equalSwitch = (SwitchCompat) findViewById(R.id.needEqual);
        this.equalSwitch.setChecked(this.prefs.getBoolean("needEqual", false));
        this.equalSwitch.setOnCheckedChangeListener(this);
        ((TextView) findViewById(R.id.Seq_Question)).setText(this.prefs.getString("seq_question", "Doesn't save any question yet."));
        ((TextView) findViewById(R.id.Seq_Answer)).setText(this.prefs.getString("seq_answer", "default"));
        View finger = findViewById(R.id.fingerprintSlider);
        // Fingerprint can be toggled only on Marshmallow or later, with hardware present, a secure
        // keyguard and at least one enrolled fingerprint. Otherwise the switch is disabled and the
        // row shows its tag text as a hint.
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            this.keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            this.fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (this.fingerprintManager.isHardwareDetected()) {
                if (this.keyguardManager.isKeyguardSecure() && this.fingerprintManager.hasEnrolledFingerprints()) {
                    finger.setOnClickListener(this);
                    this.fingerprintSwitch.setChecked(this.prefs.getBoolean("isFinger", false));
                    this.fingerprintSwitch.setOnCheckedChangeListener(this);
                } else {
                    finger.setTag("Please set atLeast one fingerprint on your phone");
                    finger.setOnClickListener(this.hintClickListener);
                    this.fingerprintSwitch.setClickable(false);
                    this.fingerprintSwitch.setEnabled(false);
                }
            } else {
                this.fingerprintSwitch.setClickable(false);
                this.fingerprintSwitch.setEnabled(false);
                finger.setTag("Suitable FingerPrint hardware not detected in your phone");
                finger.setOnClickListener(this.hintClickListener);
            }
        } else {
            this.fingerprintSwitch.setClickable(false);
            this.fingerprintSwitch.setEnabled(false);
            finger.setTag("Suitable FingerPrint hardware not detected in your phone");
            finger.setOnClickListener(this.hintClickListener);
        }
		this.emailLabel = (TextView) findViewById(R.id.regEmail);
		this.emailLabel.setText(this.prefs.getString("regEmail", "you did not set any e-mailId to recover password"));
		this.emailLabel.setTypeface(AppLockUtils.typeface);
		this.intervalLabel = (TextView) findViewById(R.id.intervalLabel);
		this.selectionLabel = (TextView) findViewById(R.id.selectionLabel);
		this.intervalLabel.setTypeface(AppLockUtils.typeface);
		this.selectionLabel.setTypeface(AppLockUtils.typeface);
		// Shows the stored seconds with a fixed suffix and defaults to 2; a stored 60 from the 1
		// min choice shows as 60 sec.
		this.intervalLabel.setText(this.prefs.getInt("interval", 2) + " sec");
		this.selectedPos = this.prefs.getInt("selectedPos", 0);
		// 0 shows the none text, 1 appends the stored app name, and any other value appends the
		// stored URL.
		this.selectionLabel.setText(this.selectedPos == 0 ?
			this.getResources().getString(R.string.selected_none) :
				(this.selectedPos == 1 ? this.getResources().getString(R.string.selected_app_pick) + prefs.getString("app_name", "") :
				this.getResources().getString(R.string.selected_url) + prefs.getString("URL_Name", "")));

        // Takes the first accelerometer reported. Any failure here leaves hasAccelerometer false,
        // which makes the face-down switch refuse to turn on.
        try {
            this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> list = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (list.size() > 0) {
                this.hasAccelerometer = true;
                this.accelerometer = list.get(0);
            } else {
                this.hasAccelerometer = false;
            }
        } catch (Exception e) {
        }
        // Starts listening at once when the feature was saved as on.
        if (this.faceDownEnabled) {
            this.sensorManager.registerListener(this.faceDownListener, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

	}

    @Override
    protected void onPause() {
        // Sets the exit animation to slide down each time this screen pauses.
        overridePendingTransition(0, R.anim.slide_out_down);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the listener that onStop removed.
        if (this.faceDownEnabled) {
            this.sensorManager.registerListener(this.faceDownListener, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops sensor updates while the screen is not visible.
        if (this.faceDownEnabled) {
            this.sensorManager.unregisterListener(this.faceDownListener);
        }
        // Cancels any earlier pending check, so at most one lock check is queued; the check runs
        // on the timer's background thread one second after the stop.
        if (this.telephonyManager != null) {
            if (this.timer != null)
                this.timer.cancel();
            this.timer = new Timer();
            this.timer.schedule(new LockCheckTask(), 1000L);
        }
    }

    @Override
    public void onOptionSelected(int choice) {
        // Records the choice; for 1 and 2 it is then overwritten according to selectionPending.
        this.pendingChoice = choice;
        switch (choice) {
            case 0:
                this.selectedPos = 0;
                // Choosing none stores a fixed marker string and selectedPos 0, and needs no
                // further dialog.
                this.prefsEditor.putString("CloseAppIns", "CLS_APP");
                this.prefsEditor.putInt("selectedPos", this.selectedPos);
                this.prefsEditor.commit();
                this.selectionLabel.setText(getResources().getString(R.string.selected_none));
                return;
            case 1:
                // The picker and the URL dialog return before the user chooses, so the
                // selectionPending read here is the value left by an earlier pick, cancel or
                // invalid URL.
                showAppPicker();
                if (this.selectionPending) {
                    this.pendingChoice = this.selectedPos;
                    return;
                } else {
                    this.pendingChoice = choice;
                    return;
                }
            case 2:
                showUrlDialog();
                if (this.selectionPending) {
                    this.pendingChoice = this.selectedPos;
                    return;
                } else {
                    this.pendingChoice = choice;
                    return;
                }
            default:
                return;
        }
    }

    class ActivityAdListener extends AdListener {
        @Override
        public void onAdLoaded() {
            // Reveals the ad area only after an ad has loaded, so a failed request leaves it
            // hidden.
            findViewById(R.id.adSetting).setVisibility(View.VISIBLE);
            super.onAdLoaded();
        }
    }

    class AppPickListener implements OnItemClickListener {

        private final Dialog dialog;

        AppPickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Reads the app from the list's adapter by position, saves its package and label, sets
            // selectedPos to 1, and then refreshes the label from the saved name.
            AppListAdapter mAdapter = (AppListAdapter) parent.getAdapter();
            ApplicationInfo applicationInfo = mAdapter.getItem(pos);
            TimeSettingActivity.this.selectedPackage = applicationInfo.packageName;
            TimeSettingActivity.this.prefsEditor.putString("Package_Name", TimeSettingActivity.this.selectedPackage);
            TimeSettingActivity.this.prefsEditor.putString("app_name", applicationInfo.loadLabel(TimeSettingActivity.this.getPackageManager()).toString());
            TimeSettingActivity.this.selectionPending = true;
            TimeSettingActivity.this.selectedPos = 1;
            TimeSettingActivity.this.prefsEditor.putInt("selectedPos", TimeSettingActivity.this.selectedPos);
            TimeSettingActivity.this.prefsEditor.commit();
            TimeSettingActivity.this.lastChangeType = 1;
            dialog.dismiss();
            TimeSettingActivity.this.selectionLabel.setText(TimeSettingActivity.this.getResources().getString(R.string.selected_app_pick) + TimeSettingActivity.this.prefs.getString("app_name", ""));
        }
    }

    class FaceDownSensorListener implements SensorEventListener {
        FaceDownSensorListener() {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is the acceleration along the z axis in m/s²; a device lying still reads
            // about +9.8 facing up and about -9.8 facing down.
            float zAxis = event.values[2];
            // Lifting the phone re-arms the action for the next time it lies face down.
            if (zAxis >= -9)
                TimeSettingActivity.this.faceDownTriggered = false;
            // Acts once when the device lies face down (z-axis reading between -10 and -9).
            if (zAxis <= 9.0F || zAxis >= 10.0F) {
                if (zAxis <= -10.0F || zAxis >= -9.0F) {
                    return;
                }
                if (!TimeSettingActivity.this.faceDownTriggered) {
                    TimeSettingActivity.this.faceDownTriggered = true;
                    // The three checks are separate ifs, but each branch leaves selectedPos as it
                    // was, so only one action runs.
                    if (TimeSettingActivity.this.selectedPos == 1) {
                        // Launches the package saved by AppPickListener.
                        AppLockUtils.launchPackage(TimeSettingActivity.this.getApplicationContext(), TimeSettingActivity.this.getPackageManager(), TimeSettingActivity.this.prefs.getString("Package_Name", null));
                    }
                    if (TimeSettingActivity.this.selectedPos == 2) {
                        // Opens the URL saved by UrlDialogConfirmListener in whatever app handles
                        // ACTION_VIEW for it.
                        TimeSettingActivity.this.launchUrl = TimeSettingActivity.this.prefs.getString("URL_Name", null);
                        TimeSettingActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TimeSettingActivity.this.launchUrl)));
                        TimeSettingActivity.this.selectionPending = true;
                        TimeSettingActivity.this.selectedPos = 2;
                    }
                    if (TimeSettingActivity.this.selectedPos == 0) {
                        // With no target chosen, sends the user to the home screen; NEW_TASK lets
                        // the home activity start in its own task.
                        Intent HomeIntent = new Intent(Intent.ACTION_MAIN);
                        HomeIntent.addCategory(Intent.CATEGORY_HOME);
                        HomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TimeSettingActivity.this.startActivity(HomeIntent);
                    }
                }
            }
        }
    }

    class FingerprintHintListener implements OnClickListener {
        FingerprintHintListener() {
        }

        @Override
        public void onClick(View v) {
            // The tag holds the reason text set in onCreate.
            Toast.makeText(TimeSettingActivity.this.getApplicationContext(), (String) v.getTag(), Toast.LENGTH_LONG).show();
        }
    }

    class IntervalPickListener implements DialogInterface.OnClickListener {

        private final CharSequence[] items;
        private final int[] values;

        IntervalPickListener(CharSequence[] items, int[] values) {
            this.items = items;
            this.values = values;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            dialog.dismiss();
            // Updates the label and stores the seconds for the same index.
            TimeSettingActivity.this.intervalLabel.setText(this.items[item]);
            TimeSettingActivity.this.prefsEditor.putInt("interval", this.values[item]);
            TimeSettingActivity.this.prefsEditor.commit();
        }
    }

    class LockCheckTask extends TimerTask {

        @Override
        public void run() {
            try {
                // Closes the main and settings screens when a call is active or another app is in
                // front.
                if (AppLockUtils.isInCall(TimeSettingActivity.this.telephonyManager) ||
                    !AppLockUtils.getForegroundPackage(TimeSettingActivity.this.getApplicationContext()).equals(TimeSettingActivity.this.getPackageName())) {
                    TimeMainActivity.activeInstance.finish();
                    TimeSettingActivity.this.finish();
                }
                // With the screen off, it starts TimeFirstActivity first and then closes both
                // screens; this check runs even when the one above has already finished them.
                if (!AppLockUtils.isScreenOn(TimeSettingActivity.this.powerManager)) {
                    TimeSettingActivity.this.startActivity(new Intent(TimeSettingActivity.this.getApplicationContext(), TimeFirstActivity.class));
                    TimeMainActivity.activeInstance.finish();
                    TimeSettingActivity.this.finish();
                }
            } catch (Exception e) {
                // Any exception is printed and dropped, since the task runs once on the timer
                // thread and has no caller to report to.
                e.printStackTrace();
            }
        }
    }

    class UrlDialogConfirmListener implements OnClickListener {
        private final DialogInterface dialogInterface;
        private final EditText editText;

        UrlDialogConfirmListener(EditText editText, DialogInterface dialogInterface) {
            this.editText = editText;
            this.dialogInterface = dialogInterface;
        }

        @Override
        public void onClick(View v) {
            String url = this.editText.getEditableText().toString();
            if (Patterns.WEB_URL.matcher(url).matches()) {
                if (!(url.startsWith("https://") || url.startsWith("http://"))) {
                    url = "http://" + url;
                }
                TimeSettingActivity.this.selectedUrl = url;
                dialogInterface.dismiss();
                TimeSettingActivity.this.selectedPos = 2;
                TimeSettingActivity.this.prefsEditor.putString("URL_Name", TimeSettingActivity.this.selectedUrl);
                TimeSettingActivity.this.prefsEditor.putInt("selectedPos", TimeSettingActivity.this.selectedPos);
                TimeSettingActivity.this.prefsEditor.commit();
                TimeSettingActivity.this.selectionLabel.setText(TimeSettingActivity.this.getResources().getString(R.string.selected_url) + url);
            } else {
                // An invalid entry keeps the dialog open, clears selectionPending and sets
                // pendingChoice back to 2.
                Toast.makeText(TimeSettingActivity.this.getApplicationContext(), "INVALID URL", Toast.LENGTH_SHORT).show();
                TimeSettingActivity.this.selectionPending = false;
                TimeSettingActivity.this.pendingChoice = 2;
            }
            // lastChangeType becomes 2 whether or not the URL was valid.
            TimeSettingActivity.this.lastChangeType = 2;
        }
    }

    class UrlDialogCancelListener implements OnClickListener {
        private final AlertDialog dialog;

        UrlDialogCancelListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            this.dialog.dismiss();
            // Cancel clears selectionPending and leaves the previously saved selection unchanged.
            TimeSettingActivity.this.selectionPending = false;
        }
    }

    class UrlDialogShowListener implements DialogInterface.OnShowListener {
        private final AlertDialog dialog;
        private final EditText editText;

        UrlDialogShowListener(AlertDialog alertDialog, EditText editText) {
            this.dialog = alertDialog;
            this.editText = editText;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // The buttons exist only once the dialog is shown, so their handlers are replaced here.
            this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new UrlDialogConfirmListener(this.editText, dialogInterface));
            this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new UrlDialogCancelListener(this.dialog));
        }
    }
}
