/*
 * Main app-lock screen: lists apps with lock toggles and passes each change to AppLockManager,
 * also storing the Wi-Fi and Bluetooth rows as preferences. On first run it forces pattern
 * creation and closes if that is cancelled, writes a default lock_bg.jpg when none exists, offers
 * usage access on newer Android, and registers the package installer with the manager. onPause
 * records whether any package is locked and starts the lock service or broadcasts a refresh, and
 * onStop schedules LockCheckTask to close the screen once the app leaves the foreground. An
 * optional accelerometer listener runs a chosen action when the phone is laid face down.
 */
package velrezo.applock;

import timer.lock.ui.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import droid.applock.lockpattern.TimeLockPatternActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import velrezo.applist.AppItem;
import velrezo.applist.AppListAdapter;
import timer.lock.ui.AppDialogs;
import timer.lock.ui.TimeFirstActivity;
import timer.lock.ui.TimeMainActivity;

@SuppressLint("NewApi")
public class TimeListApplicationActivity extends Activity implements
        AdapterView.OnItemClickListener, AppListAdapter.AppListListener {

    /**
     * Set by the first Back press when this is the root screen; ResetBackPressRunnable clears it
     * two seconds later, so only a second press within that window exits.
     */
    boolean backPressedOnce;
    AppLockManager appLockManager;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;


    /**
     * Static so other classes can reach the current list adapter; it is replaced on every
     * onCreate.
     */
    public static AppListAdapter appAdapter;
    /**
     * Set when pattern creation is launched in onCreate and cleared once a pattern is saved.
     */
    boolean passwordSetPending;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    Timer timer;
    boolean shakeTriggered;
    /**
     * Face-down action read from prefs: 0 opens the home screen, 1 launches the stored
     * Package_Name, 2 opens the stored URL_Name, and any other value does nothing.
     */
    public int selectedPos;
    SensorManager sensorManager;
    Sensor sensor;
    String urlName;
    TextView lockMessage;

    private boolean usageAccessSettingsOpen; // Set while the usage access settings screen is open
    private final int patternRequestCode = 1231;

    /**
     * Latest created instance, used as the Context in UsageAccessChecker, onPause and
     * LockCheckTask.
     */
    static public TimeListApplicationActivity instance;
    AdView adView;

    public TimeListApplicationActivity() {
        super();
    }

    @Override
    public void hideLockMessage() {

        lockMessage.setVisibility(View.GONE);
    }

    void saveWallpaper(Context context, Bitmap bitmap) {
        new SaveWallpaperTask(bitmap).execute();
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }


    /**
     * True when at least one activity matches with MATCH_DEFAULT_ONLY; UsageAccessChecker uses it
     * to show its dialog only where the usage access settings screen exists.
     */
    public boolean canHandleIntent(Intent intent) {
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    /**
     * Sets the flag before launching so a LockCheckTask scheduled when this screen stops does not
     * finish it while the user is in settings; onStart clears the flag on return.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void requestUsageAccess() {
        usageAccessSettingsOpen = true;
        Intent settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(settingsIntent, 111);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved pattern flips passSet to false so onCreate stops asking, and records isPattern;
        // any other result for this request closes the list, since the lock needs a pattern.
        if (resultCode == RESULT_OK && requestCode == patternRequestCode) {
            editor.putBoolean("passSet", false);
            editor.putBoolean("isPattern", true);
            editor.commit();
            passwordSetPending = false;
        } else if (requestCode == patternRequestCode && resultCode!=RESULT_OK) {
            Toast.makeText(TimeListApplicationActivity.this, "Must Create a pattern for your app lock", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // When TimeMainActivity is alive, Back leaves at once; as the root screen, two presses
        // within two seconds are required.
        if (TimeMainActivity.activeInstance != null) {
            super.onBackPressed();
        } else {
            if (backPressedOnce) {
                super.onBackPressed();
            } else {
                backPressedOnce = true;
                Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT)
                        .show();
                new Handler().postDelayed(new ResetBackPressRunnable(), 2000);
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this list is shown; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.app_grid_activity);
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            adView = (AdView) this.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdStatusListener());

        } catch (Exception e1) {
        }


        AppLockUtils.setupRootView(findViewById(R.id.rootAppList));
        findViewById(R.id.actionBar).setBackgroundColor(getResources().getColor(R.color.titleBar));
        // Stored in AppLockUtils.typeface and applied to the title and status text below.
        AppLockUtils.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");
        lockMessage = (TextView) findViewById(R.id.locked_status_message);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        editor = prefs.edit();
        ((TextView) findViewById(R.id.smallTitle)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.locked_status_message)).setTypeface(AppLockUtils.typeface);
        ListView grid = (ListView) findViewById(R.id.grid_app_listing);
        appAdapter = new AppListAdapter(this);

        appAdapter.setListener(this);
        grid.setAdapter(appAdapter);
        grid.setOnItemClickListener(this);

        appLockManager = new AppLockManager(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        // On first launch no lock_bg.jpg exists yet, so the bundled wallpaper1 is decoded at full
        // screen size and saved as the default lock background.
        File bgFile = new File(getFilesDir() + "/lock_bg.jpg");
        if (!bgFile.exists()) {
            saveWallpaper(this, AppLockUtils.decodeAssetBitmap(this, "bg/wallpaper1.jpg", metrics.widthPixels, metrics.heightPixels));

        }
        // Usage access exists only above KITKAT_WATCH; when it is not yet granted, the check that
        // may show the dialog runs one second after onCreate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            if (!AppDialogs.hasUsageStatsAccess(instance)) {
                new Handler().postDelayed(new UsageAccessChecker(), 1000);

            }
        }
        // passSet defaults to true, so a fresh install always opens pattern creation;
        // onActivityResult sets it to false once a pattern is saved.
        if (prefs.getBoolean("passSet", true)) {
            passwordSetPending = true;
            startActivityForResult(new Intent(TimeLockPatternActivity.createPatternAction,
                    null, this, TimeLockPatternActivity.class), patternRequestCode);
        }

        // The shortcut hint and back button appear only when TimeMainActivity is alive; otherwise
        // this is the root screen and both are hidden.
        if (TimeMainActivity.activeInstance != null) {
            findViewById(R.id.shortcut_hint).setOnClickListener(new ShortcutHintClickListener());
            findViewById(R.id.appBack).setOnClickListener(new BackClickListener());
        } else {
            findViewById(R.id.shortcut_hint).setVisibility(View.GONE);
            findViewById(R.id.appBack).setVisibility(View.GONE);
        }
        findViewById(R.id.smallSettings).setOnClickListener(new SettingsClickListener());


        try {
            // The face-down listener is registered only when enabled; on a device with no
            // accelerometer, get(0) throws, the catch swallows it, and the feature stays off.
            if (prefs.getBoolean("faceDown", false)) {
                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }

        } catch (Exception e) {
        }


        // The installer package name is chosen by SDK level; passing 0 matches the value
        // onItemClick uses for an unlocked item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            appLockManager.addPackage("com.google.android.packageinstaller", 0);
        } else {
            appLockManager.addPackage("com.android.packageinstaller", 0);
        }
    }


    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        AppItem item = (AppItem) appAdapter.getItem(position);
        // Only toggleable rows change; the icon flips at once, before the state is stored.
        if (item.isToggleable()) {
            item.locked = !item.locked;
            ((ImageView) view.findViewById(R.id.appIcon))
                    .setImageResource(item.locked ? R.drawable.locked
                            : R.drawable.unlocked);
            // Rows 1 and 2 are also saved as the wifiLock and btLock preferences, so the adapter
            // must keep those entries at those positions.
            if (position == 1 || position == 2) {
                switch (position) {
                    case 1:
                        editor.putBoolean("wifiLock", item.locked);
                        break;
                    case 2:
                        editor.putBoolean("btLock", item.locked);
                        break;
                }
                editor.commit();
            }
            // Maps the toggle to AppLockManager's state, 1 for locked and 0 for unlocked.
            appLockManager.setLockState(item.packageName, item.locked ? 1 : 0);
        }
    }

    @Override
    protected void onPause() {
        boolean hasLockedApps = appLockManager != null && appLockManager.getLockedPackages().size() > 0;
        // Nothing is written while isFrozen is true. Otherwise startApplock mirrors whether any
        // package is locked, ACTION_REFRESH is broadcast in each branch, and the service is
        // started first only when isAccess is false.
        if (!prefs.getBoolean("isFrozen", false)) {
            if (hasLockedApps) {
                editor.putBoolean("startApplock", true);
                editor.commit();
                if (prefs.getBoolean("isAccess", false)) {
                    sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH));
                } else {
                    startService(new Intent(instance, TimeMyAppLockService.class));
                    sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH));

                }
            } else {

                editor.putBoolean("startApplock", false);
                editor.commit();
                sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH));
            }
        }
        super.onPause();

    }

    @Override
    protected void onResume() {
        // Reloads prefs if the field is empty before use.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        try {

            // Registers again because onStop unregisters the listener; sensorManager is non-null
            // only when the face-down option was on at onCreate.
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);

        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Coming back from the usage access settings screen ends the grace period that
        // requestUsageAccess set.
        usageAccessSettingsOpen = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(sensorListener);

        } catch (Exception e) {
        }

        // Any earlier pending check is cancelled so that only one LockCheckTask stays queued; the
        // new one runs one second later on the Timer's own thread.
        if (telephonyManager != null) {
            if (timer != null)
                timer.cancel();
            timer = new Timer();
            timer.schedule(new LockCheckTask(), 1000);
        }
    }

    class AdStatusListener extends AdListener {
        @Override
        public void onAdLoaded() {
            // The ad container stays hidden until an ad has actually loaded.
            findViewById(R.id.lay).setVisibility(View.VISIBLE);
            super.onAdLoaded();
        }
    }

    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    class UsageAccessChecker implements Runnable {
        @Override
        public void run() {
            if (canHandleIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))) {
                // Shown only where the settings screen can be opened, so the dialog never leads to
                // a missing screen.
                AppDialogs.showAppListDialog(instance);
            }
        }
    }

    class SaveWallpaperTask extends AsyncTask<Void, Void, Void> {

        private final Bitmap bitmap;

        SaveWallpaperTask(Bitmap bitmap) {
            super();
            this.bitmap = bitmap;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Overwrites lock_bg.jpg with the given bitmap; a write failure is only logged.
                FileOutputStream out = new FileOutputStream(
                        new File(TimeListApplicationActivity.this.getFilesDir() + "/lock_bg.jpg"));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    class SettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                // If starting from this activity fails, it retries from the application context,
                // which requires FLAG_ACTIVITY_NEW_TASK.
                startActivity(new Intent(getApplicationContext(), TimeApplockSettingActivity.class));
            } catch (Exception e) {
                Intent i = new Intent(getApplicationContext(), TimeApplockSettingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
            overridePendingTransition(R.anim.slide_in, android.R.anim.fade_out);

        }
    }

    class ResetBackPressRunnable implements Runnable {

        @Override
        public void run() {
            // Ends the two-second window, so the next Back press again only shows the toast.
            backPressedOnce = false;

        }
    }

    class ShortcutHintClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder alert;
            // From Lollipop the dialog uses the Material light alert theme; older versions use the
            // default.
            if (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.LOLLIPOP) {
                alert = new AlertDialog.Builder(TimeListApplicationActivity.this,
                        android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                alert = new AlertDialog.Builder(TimeListApplicationActivity.this);
            }


            alert.setTitle("Hint (Shortcut)");
            alert.setIcon(R.drawable.hint);
            alert.setMessage(TimeListApplicationActivity.this.getResources().getString(R.string.alertShortcutHint));
            alert.setNeutralButton("Ok Got it", new DismissDialogListener());
            alert.create().show();

        }

        class DismissDialogListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }
    }


    class ShakeSensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // shakeTriggered makes the face-down action run once per time the phone lies face
                // down; lifting the phone clears it.
                float z = event.values[2];
                // A z value near -9.8 means the device lies face down
                if ((z > 9) && (z < 10) && !shakeTriggered) {
                } else if ((z > -10) && (z < -9) && !shakeTriggered) {

                    shakeTriggered = true;
                    if (selectedPos == 1) {
                        AppLockUtils.launchPackage(getApplicationContext(),
                                getPackageManager(), prefs.getString("Package_Name", null));
                    }
                    if (selectedPos == 2) {
                        urlName = prefs.getString("URL_Name", null);
                        startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri
                                .parse(urlName)));

                    }
                    if (selectedPos == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }

                } else if (z >= -9) {
                    // Any z at or above -9 counts as lifted and re-arms the action, e.g. z = -9.5
                    // keeps shakeTriggered set while z = -5 clears it.
                    shakeTriggered = false;
                }
            } catch (Exception e) {

            }
        }
    }

    private SensorEventListener sensorListener = new ShakeSensorListener();

    /**
     * Runs on a Timer thread one second after onStop. It finishes this screen and TimeMainActivity
     * when a call is active or this app is not in the foreground, unless usageAccessSettingsOpen is set.
     * When the screen is off, it starts TimeFirstActivity and finishes both.
     */
    class LockCheckTask extends TimerTask {
        @Override
        public void run() {
            try {
                if ((AppLockUtils.isInCall(telephonyManager) || (!AppLockUtils.getForegroundPackages(instance).contains(getPackageName())))
                        && !usageAccessSettingsOpen) {
                    if (TimeMainActivity.activeInstance != null) {
                        TimeMainActivity.activeInstance.finish();
                        TimeMainActivity.activeInstance = null;
                    }
                    finish();
                }
                // This check runs even when the first one has already called finish; with the
                // screen off, TimeFirstActivity is started and both screens are closed.
                if (!(AppLockUtils.isScreenOn(powerManager))) {
                    startActivity(new Intent(getApplicationContext(), TimeFirstActivity.class));
                    if (TimeMainActivity.activeInstance != null) {
                        TimeMainActivity.activeInstance.finish();
                        TimeMainActivity.activeInstance = null;
                    }
                    finish();
                }
            } catch (Exception e) {
            }
        }
    }

}
