/*
 * Settings screen for the app lock. onCreate reads the default SharedPreferences to fill the
 * switches, status labels and badges, to choose whether the pattern or the passcode section is
 * shown, and to attach the click and check listeners. Each switch listener commits its key at once
 * through the one shared editor. Lock-type changes run as child activities under separate request
 * codes, and onActivityResult then updates "isPattern" and the two sections. The disable dialog
 * sets or cancels an AlarmManager broadcast to TimeAlarmReciever and keeps "isFrozen" and
 * "startApplock" in step. When "faceDown" is set, an accelerometer listener reacts when the phone
 * is laid face down.
 */
package velrezo.applock;

import timer.lock.ui.R;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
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
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import droid.applock.lockpattern.TimeLockPatternActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import timer.lock.ui.AppDialogs;
import timer.lock.ui.TimeAlarmReciever;
import timer.lock.ui.TimeAppIntruderActivity;
import timer.lock.ui.TimeCoverActivity;

/**
 * Activity responsible for applock settings
 */
public class TimeApplockSettingActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell results apart: passcode creation uses this
     * one and pattern creation the next. The password reset uses the literal 121, and the pattern
     * compare step uses lockRequestCode.
     */
    private final int passcodeRequestCode = 987;
    private final int patternRequestCode = 654;
    /**
     * Set to the newest instance in onCreate and used as the Context for the lock-type dialog and
     * for one toast in onActivityResult.
     */
    public static TimeApplockSettingActivity activeInstance;
    /**
     * Read from "selectedPos" only when "faceDown" is enabled. In onSensorChanged, 0 opens the
     * home screen, 1 launches a stored package and 2 opens a stored URL; any other value does
     * nothing.
     */
    public int selectedPosition;
    TextView fakeCoverNewBadge;
    TextView intruderNewBadge;
    SharedPreferences prefs;
    TextView frozenStatusText;
    TextView relockStatusText;
    TextView accessibilityStatusText;
    /**
     * Set again in onCreate and onStart. It decides whether the accessibility row opens the
     * disable dialog or the system settings, whether a refresh broadcast is sent on destroy, and
     * whether re-enabling starts TimeMyAppLockService.
     */
    boolean accessibilityEnabled;
    SwitchCompat stealthSwitch;
    SwitchCompat soundSwitch;
    SwitchCompat vibrateSwitch;
    SwitchCompat uninstallSwitch;
    SwitchCompat instaLockSwitch;
    SharedPreferences.Editor prefEditor;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    AdView adView;
    View adLayout;
    TextView lockTypeText;
    Sensor accelerometer;
    /**
     * Latch that lets a face-down action fire once until the phone is lifted again.
     */
    boolean sensorTriggered;
    SensorManager sensorManager;
    /**
     * Replaced on every onStop, and any earlier schedule is cancelled first.
     */
    Timer timer;
    String lastUrl;
    /**
     * Set just before the system accessibility settings are opened so that onStart, on return,
     * knows to check the service and refresh once.
     */
    boolean returningFromAccessibility;

    private SensorEventListener sensorListener = new SensorLockListener();

    /**
     * Request code for the pattern-compare step; a RESULT_OK under this code leads on to
     * startPatternSetup.
     */
    private int lockRequestCode = 998;
    View patternView;
    View passcodeView;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final void showDisableDurationDialog() {

        // Labels match the delay array by index, so the tapped item index selects the duration
        // directly.
        final String[] frozenItems = {"Enable App Lock", "Disable for 1 hour", "Disable for 3 hour", "Disable for 6 hour", "Disable for 9 hour", "Disable for 12 hour"};

        long oneHourMillis = 3600000;
        // Milliseconds for each item, for example item 2 ("3 hour") is 3 × 3,600,000 = 10,800,000
        // ms. Index 0 is never used as a delay, because choice 0 re-enables the lock.
        final long[] delay = {0, oneHourMillis, oneHourMillis * 3, oneHourMillis * 6, oneHourMillis * 9, oneHourMillis * 12};

        AlertDialog.Builder alert;
        // From Lollipop on, the builder gets the Material light alert theme; older devices use the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(TimeApplockSettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alert = new AlertDialog.Builder(TimeApplockSettingActivity.this);
        }

        alert.setTitle("Set Time");
        // The listener keeps the delay array and turns the tapped index into an absolute alarm
        // time.
        alert.setItems(frozenItems, new DisableDurationListener(delay));
        alert.create().show();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final void showReLockDialog() {

        // The re-lock choice is passed to ImmediateOptionDialogListener as index 0 or 1 in this
        // order. onCreate shows the current choice from the "immediately" preference.
        final String[] frozenItems = {"Immediately", "After screen turns off"};

        AlertDialog.Builder alert;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(TimeApplockSettingActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alert = new AlertDialog.Builder(TimeApplockSettingActivity.this);
        }
        alert.setTitle("Re-Lock App");
        alert.setItems(frozenItems, new ImmediateOptionDialogListener(this));
        alert.create().show();

    }

    /**
     * Shown only when the accessibility service is already on. OK sends the user to the system
     * settings, and Cancel just closes the dialog.
     */
    private void showAccessibilityDialog() {
        final Dialog dialog = new Dialog(TimeApplockSettingActivity.this, R.style.Theme_ThemeChange);
        View layoutView = getLayoutInflater().inflate(R.layout.app_intro_dialog, null);
        dialog.setContentView(layoutView);
        TextView tv = (TextView) layoutView.findViewById(R.id.tvMessage);
        tv.setTypeface(AppLockUtils.typeface);
        // Text size is scaled against the application context and uses the shared typeface, like
        // the other labels here.
        tv.setTextSize(AppLockUtils.scaledTextSize(10, getApplicationContext()));
        tv.setText("Disable accessibily service for app lock?");
        layoutView.findViewById(R.id.okbtn).setOnClickListener(new AccessibilityDialogOkListener(dialog));
        layoutView.findViewById(R.id.tvCancelUninstall).setOnClickListener(new DialogCancelListener(dialog));
        dialog.show();
    }

    public void startPasscodeSetup() {
        // The result comes back under passcodeRequestCode, where success switches the lock type to
        // passcode.
        startActivityForResult(new Intent(getApplicationContext(), TimeSetAppPwdActivity.class), passcodeRequestCode);
    }

    /**
     * delayTime is an absolute wall-clock time in epoch milliseconds, and RTC_WAKEUP wakes the
     * device to deliver the broadcast. The fixed request code 1 and the same receiver intent, with
     * FLAG_UPDATE_CURRENT, mean a new choice replaces the earlier alarm. This method does not set
     * "isFrozen"; the caller does.
     */
    public void disableUntil(long delayTime) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, delayTime, PendingIntent.getBroadcast(getApplicationContext(), 1, new Intent(getApplicationContext(),
                TimeAlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // Only the 12-hour clock time with AM/PM is kept, not the date. onCreate shows this stored
        // text again instead of working it out a second time.
        String disableTime = new SimpleDateFormat("hh:mm aa").format(new Date(delayTime));
        frozenStatusText.setText("Disabled until " + disableTime);
        prefEditor.putString("frozenTime", disableTime).commit();
    }

    public void startPatternSetup() {
        // Opens the pattern screen in create mode; the result comes back under patternRequestCode.
        startActivityForResult(new Intent(TimeLockPatternActivity.createPatternAction, null,
                this, TimeLockPatternActivity.class), patternRequestCode);
    }

    public boolean isPatternLock() {
        // Passcode is the default when no lock type has been saved yet.
        return prefs.getBoolean("isPattern", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 121 is the password reset started from onClick; only a non-OK result shows a
        // toast. An OK result under 121 matches none of the later branches, so it passes silently.
        if (requestCode == 121 && resultCode != RESULT_OK) {
            Toast.makeText(activeInstance, "Password did not changed ", Toast.LENGTH_LONG).show();
        } else if (requestCode == passcodeRequestCode) {
            // On success the preference, the label and both sections are updated together so they
            // match what onCreate would show on the next launch.
            if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Passcode has been set", Toast.LENGTH_LONG).show();
                prefEditor.putBoolean("isPattern", false).commit();
                lockTypeText.setText("Passcode");

                patternView.setVisibility(View.GONE);
                passcodeView.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == patternRequestCode) {
            if (resultCode == RESULT_OK) {
                prefEditor.putBoolean("isPattern", true).commit();
                lockTypeText.setText("Pattern");
                patternView.setVisibility(View.VISIBLE);
                passcodeView.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Pattern has been set", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Unsuccessful", Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == lockRequestCode && resultCode == RESULT_OK) {
            startPatternSetup();
        }
        // The superclass is called after every branch, whichever request code came back.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // This activity is the shared click listener for several rows, and the view id picks the
        // action.
        switch (v.getId()) {
            case R.id.alckBackGrounds:
                startActivity(new Intent(getApplicationContext(), TimeBackGroundsActivity.class));
                break;
            case R.id.filckLockTypeRow:
                AppDialogs.showLockTypeDialog(activeInstance);
                break;
            case R.id.alckSetPassword:
                Intent setPasswordIntent = new Intent(getApplicationContext(), TimeSetAppPwdActivity.class);
                // The "isFromReset" extra goes to the password screen, and the result is checked
                // under request code 121.
                setPasswordIntent.putExtra("isFromReset", true);
                startActivityForResult(setPasswordIntent, 121);
                break;
            case R.id.pfCheckAccessibility:
                // If the service is on, the user is asked to confirm turning it off; if it is off,
                // the flag is set so onStart reacts when the user returns.
                if (accessibilityEnabled) {
                    showAccessibilityDialog();
                } else {
                    returningFromAccessibility = true;
                    startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    Toast.makeText(getApplicationContext(), "Tap on Calculaltor", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.pfCheckIntruder:
                startActivity(new Intent(getApplicationContext(), TimeAppIntruderActivity.class));
                // The "new" badge is hidden once and false is saved, so onCreate keeps it hidden
                // later. The default of true shows it until the first visit.
                if (intruderNewBadge.getVisibility() == View.VISIBLE) {
                    intruderNewBadge.setVisibility(View.GONE);
                    prefEditor.putBoolean("tvNewIntruder", false).commit();
                }
                break;
            case R.id.pfCheckCover:
                startActivity(new Intent(getApplicationContext(), TimeCoverActivity.class));
                if (fakeCoverNewBadge.getVisibility() == View.VISIBLE) {
                    fakeCoverNewBadge.setVisibility(View.GONE);
                    prefEditor.putBoolean("tvNewFakeCover", false).commit();
                }
                break;
            case R.id.alckResetChange:
                // Asks for the current pattern in compare mode, with stealth off and marked as
                // coming from a reset, before a new pattern may be set.
                Intent comparePwdIntent = new Intent(TimeLockPatternActivity.comparePatternAction, null,
                        this, TimeLockPatternActivity.class);
                comparePwdIntent.putExtra("isStealthMode", false);
                comparePwdIntent.putExtra("fromReset", true);
                startActivityForResult(comparePwdIntent, lockRequestCode);


                break;
            case R.id.dtouchScreenRow:
                // Tapping the row flips the switch. setChecked then calls the switch's
                // OnCheckedChangeListener, which saves the new value.
                instaLockSwitch.setChecked(!instaLockSwitch.isChecked());
                break;
            case R.id.uninstallProtectionRow:
                uninstallSwitch.setChecked(!uninstallSwitch.isChecked());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.settings_applock);

        // The ad container is looked up before the ad load so it can be passed to setupRootView
        // after the try.
        adLayout = findViewById(R.id.adApplockTab);

        //ads
        try {
            // Any failure while loading the ad is ignored so the settings screen still opens;
            // AdLoadedListener shows the ad layout only after a load succeeds.
            adView = (AdView) findViewById(R.id.adViewApplock);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdLoadedListener());
        } catch (Exception e) {
        }
        AppLockUtils.setupRootView(adLayout);
        // prefs and the shared prefEditor must exist before any preference read below or any
        // listener commit.
        prefs = PreferenceManager.getDefaultSharedPreferences(TimeApplockSettingActivity.this);
        activeInstance = this;
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        prefEditor = prefs.edit();

        lockTypeText = (TextView) findViewById(R.id.alckLockTypeText);
        lockTypeText.setTypeface(AppLockUtils.typeface);
        // One flag sets both the label and which of the two setting sections is shown;
        // onActivityResult keeps all three in step.
        boolean isPatternMode = prefs.getBoolean("isPattern", false);
        lockTypeText.setText(isPatternMode ? "Pattern" : "Passcode");

        findViewById(R.id.alckSetPassword).setOnClickListener(this);
        View resetAppLockView = findViewById(R.id.filckLockTypeRow);
        patternView = findViewById(R.id.pagePatternSetting);
        passcodeView = findViewById(R.id.alcPasscodeSetting);

        patternView.setVisibility(isPatternMode ? View.VISIBLE : View.GONE);
        passcodeView.setVisibility(isPatternMode ? View.GONE : View.VISIBLE);

        View changePat = findViewById(R.id.alckResetChange);
        View backgroundView = findViewById(R.id.alckBackGrounds);

        changePat.setOnClickListener(this);
        resetAppLockView.setOnClickListener(this);
        backgroundView.setOnClickListener(this);
        accessibilityEnabled = AppLockUtils.isAccessibilityEnabled(getApplicationContext());

        findViewById(R.id.pfCheckIntruder).setOnClickListener(this);
        findViewById(R.id.pfCheckCover).setOnClickListener(this);
        findViewById(R.id.pfCheckAccessibility).setOnClickListener(this);
        findViewById(R.id.dtouchScreenRow).setOnClickListener(this);


        frozenStatusText = (TextView) findViewById(R.id.fragFreezeMsg); //freeze status text
        relockStatusText = (TextView) findViewById(R.id.relockText); //display status for re-lock
        accessibilityStatusText = (TextView) findViewById(R.id.accessServiceText);
        // The status reflects the accessibility check made just above and is refreshed again in
        // onStart.
        accessibilityStatusText.setText(accessibilityEnabled ? "Enabled" : "Turn on Accessibility Service");

        fakeCoverNewBadge = (TextView) findViewById(R.id.tvNewFakeCover);
        intruderNewBadge = (TextView) findViewById(R.id.tvNewIntruder);

        // Both badges default to visible until their screens have been opened once from onClick.
        fakeCoverNewBadge.setVisibility(prefs.getBoolean("tvNewFakeCover", true) ? View.VISIBLE : View.GONE);
        intruderNewBadge.setVisibility(prefs.getBoolean("tvNewIntruder", true) ? View.VISIBLE : View.GONE);

        // The frozen message is set only while frozen; otherwise the layout's own text for that
        // view stays.
        if (prefs.getBoolean("isFrozen", false)) {
            frozenStatusText.setText("Disabled until " + prefs.getString("frozenTime", ""));
        }

        // With no saved choice, re-lock shows "Immediately".
        relockStatusText.setText(prefs.getBoolean("immediately", true) ? "Immediately" : "After screen turns off");
        relockStatusText.setTypeface(AppLockUtils.typeface);
        frozenStatusText.setTypeface(AppLockUtils.typeface);

        soundSwitch = (SwitchCompat) findViewById(R.id.soundCheckForApp);
        vibrateSwitch = (SwitchCompat) findViewById(R.id.vibCheckForApp);
        stealthSwitch = (SwitchCompat) findViewById(R.id.stealthCheckForApp);
        // Each switch gets its saved state before its listener is attached, so these setChecked
        // calls do not write the preferences back.
        stealthSwitch.setChecked(prefs.getBoolean("stealthMode", false));
        soundSwitch.setChecked(prefs.getBoolean("sound_flag_app", true));
        vibrateSwitch.setChecked(prefs.getBoolean("vib_flag_app", false));
        soundSwitch.setOnCheckedChangeListener(new SoundCheckListener());
        vibrateSwitch.setOnCheckedChangeListener(new VibrateCheckListener());
        stealthSwitch.setOnCheckedChangeListener(new StealthCheckListener());

        findViewById(R.id.backBtn).setOnClickListener(new BackPressListener());
        findViewById(R.id.stealthClickRow).setOnClickListener(new StealthRowClickListener());
        findViewById(R.id.soundClickRow).setOnClickListener(new SoundRowClickListener());
        findViewById(R.id.vibClickRow).setOnClickListener(new VibrateRowClickListener());

        ((TextView) findViewById(2131427471)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(2131427513)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(2131427515)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(2131427518)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.alckLockTypeText)).setTypeface(AppLockUtils.typeface); // Lock Type
        ((TextView) findViewById(2131427477)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(2131427506)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(2131427509)).setTypeface(AppLockUtils.typeface);

        uninstallSwitch = (SwitchCompat) findViewById(R.id.uninstallSwitch);
        // As with the other switches, its saved value is applied before
        // UninstallProtectionListener is attached below.
        uninstallSwitch.setChecked(prefs.getBoolean("uninstallProtection", false));

        instaLockSwitch = (SwitchCompat) findViewById(R.id.instantSwitch);
        instaLockSwitch.setChecked(prefs.getBoolean("instaLock", false));
        instaLockSwitch.setOnCheckedChangeListener(new InstaLockListener());

        uninstallSwitch.setOnCheckedChangeListener(new UninstallProtectionListener(this));

        // Both report-row listeners receive this activity.
        findViewById(R.id.pcheckRepoprtPrimaryAction).setOnClickListener(new PrimaryActionListener(this));
        findViewById(R.id.pcheckRepoprtSecAction).setOnClickListener(new SecondaryActionListener(this));
        findViewById(R.id.uninstallProtectionRow).setOnClickListener(this);

        try {
            // The sensor is set up only when "faceDown" is enabled. The first accelerometer in the
            // list is used, and any exception here, for example when no accelerometer exists, is
            // ignored so the screen still opens.
            if (prefs.getBoolean("faceDown", false)) {
                selectedPosition = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Refresh broadcasts go out only while the accessibility service is on.
        if (accessibilityEnabled) {
            sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH));
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Sets the slide-out animation for the moment this screen goes into the background.
        overridePendingTransition(0, R.anim.slide_right_out);
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            // onStop unregisters the listener, so it is registered again here. sensorManager is
            // non-null only when the "faceDown" path in onCreate ran.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e1) {
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        // The user may have changed the service in the system settings while away, so the state is
        // checked again, shown, and saved as "isAccess" each time the screen starts.
        accessibilityEnabled = AppLockUtils.isAccessibilityEnabled(getApplicationContext());
        accessibilityStatusText.setText(accessibilityEnabled ? "Enabled" : "Turn on Accessibility Service");
        prefEditor.putBoolean("isAccess", accessibilityEnabled).commit();
        // The flag is cleared before it is acted on, so the refresh happens once per trip to the
        // settings.
        if (returningFromAccessibility) {
            returningFromAccessibility = false;
            if (accessibilityEnabled) {
                sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH));
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            // Face-down detection stops while the screen is not visible.
            if (sensorManager != null)
                sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
        }
        // The earlier timer is cancelled so that at most one AppLockWatchdogTask, due 500 ms after
        // stopping, is waiting from this activity.
        if (telephonyManager != null) {
            if (timer != null)
                timer.cancel();
            timer = new Timer();
            timer.schedule(new AppLockWatchdogTask(this), 500);
        }
        super.onStop();
    }

    /**
     * which is the tapped index in the disable dialog; 0 re-enables and every other index disables
     * for delay[which].
     */
    class DisableDurationListener implements DialogInterface.OnClickListener {
        private final long[] delay;

        DisableDurationListener(long[] delay) {
            this.delay = delay;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // Built with the same request code 1 and the same receiver intent as in
                    // disableUntil, so it matches the pending alarm, which is then cancelled both
                    // as a PendingIntent and in AlarmManager.
                    PendingIntent broadcast = PendingIntent.getBroadcast(getApplicationContext(), 1,
                            new Intent(getApplicationContext(), TimeAlarmReciever.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    broadcast.cancel();
                    ((AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE)).cancel(broadcast);
                    frozenStatusText.setText("App Lock Enabled");
                    // Both flags are saved in a single commit so they never disagree on disk.
                    prefEditor.putBoolean("startApplock", true);
                    prefEditor.putBoolean("isFrozen", false);
                    prefEditor.commit();
                    // Without the accessibility service, the service is started and a refresh is
                    // broadcast here.
                    if (!accessibilityEnabled) {
                        startService(new Intent(getApplicationContext(), TimeMyAppLockService.class));
                        sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH));
                    }
                    break;
                default:
                    // For example, which = 3 gives now + 21,600,000 ms, six hours ahead, and the
                    // alarm and the "Disabled until" text are set from that time.
                    disableUntil(System.currentTimeMillis() + delay[which]);
                    prefEditor.putBoolean("startApplock", false);
                    prefEditor.putBoolean("isFrozen", true);
                    prefEditor.commit();
                    // A refresh is broadcast after every disable, whatever the accessibility
                    // state.
                    sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH));
                    break;
            }
        }
    }

    class InstaLockListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saved at once, so there is no separate save step.
            prefEditor.putBoolean("instaLock", isChecked).commit();
        }
    }

    /**
     * The row listeners only flip their switch, and the switch's check listener does the saving.
     */
    class VibrateRowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            vibrateSwitch.setChecked(!vibrateSwitch.isChecked());
        }
    }

    class StealthRowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            stealthSwitch.setChecked(!stealthSwitch.isChecked());
        }
    }

    class SoundRowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            soundSwitch.setChecked(!soundSwitch.isChecked());
        }
    }

    class StealthCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saves the stealth setting; the reset compare intent in onClick always passes stealth
            // off.
            prefEditor.putBoolean("stealthMode", isChecked).commit();
        }
    }

    class VibrateCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            prefEditor.putBoolean("vib_flag_app", isChecked).commit();
        }
    }

    class SoundCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            prefEditor.putBoolean("sound_flag_app", isChecked).commit();
        }
    }

    class BackPressListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The header back button behaves like the system back key.
            onBackPressed();
        }
    }

    class DialogCancelListener implements View.OnClickListener {
        private final Dialog dialog;

        DialogCancelListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Closes the accessibility dialog without changing anything.
            dialog.dismiss();
        }
    }

    class AccessibilityDialogOkListener implements View.OnClickListener {
        private final Dialog dialog;

        AccessibilityDialogOkListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // The flag is set before leaving so that onStart, on return, checks the service again
            // and sends the refresh.
            returningFromAccessibility = true;
            startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
            Toast.makeText(getApplicationContext(), "Turn on for Calculator", Toast.LENGTH_LONG).show();
            dialog.dismiss();
        }
    }

    /**
     * The onAdLoaded() override makes the ad container visible, then runs the base handler.
     */
    class AdLoadedListener extends AdListener {
        @Override
        public void onAdLoaded() {
            findViewById(R.id.adLayoutApp).setVisibility(View.VISIBLE);
            super.onAdLoaded();
        }
    }

    /**
     * Registered in onCreate and onResume only when "faceDown" is enabled, and unregistered in
     * onStop.
     */
    class SensorLockListener implements SensorEventListener {

        /**
         * Accuracy changes are not used.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // The check passes only when z is strictly between -10 and -9 m/s², so the phone
                // must lie almost flat with its back up; the first clause is always true in that
                // range. sensorTriggered makes the action fire once per time the phone lies face
                // down; lifting the phone clears the flag.
                float zValue = event.values[2];
                // device lying face down
                if ((zValue <= 9 || zValue >= 10) && zValue > -10 && zValue < -9 && !sensorTriggered) {
                    // Example: at z = -9.5 the action fires and the latch is set; later readings
                    // such as -9.8 do nothing until z rises to -9 or above.
                    sensorTriggered = true;
                    // selectedPosition, read once in onCreate, picks the action.
                    if (selectedPosition == 1) {
                        // The package name comes from "Package_Name" with a null default.
                        AppLockUtils.launchPackage(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                    }
                    if (selectedPosition == 2) {
                        // The URL is read from "URL_Name" and kept in lastUrl. Any exception in
                        // this callback is caught, so later sensor events are still handled.
                        lastUrl = prefs.getString("URL_Name", null);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lastUrl)));
                    }
                    if (selectedPosition == 0) {
                        // Sends the user to the home screen; NEW_TASK is set on this home intent.
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(home);
                    }

                } else if (zValue >= -9) {
                    // Only readings of -9 or above clear the latch. A reading at or below -10,
                    // such as -10.2, neither fires nor clears it.
                    sensorTriggered = false;
                }
            } catch (Exception e) {
            }
        }

    }

}
