/*
 * Covers the app-lock core under Robolectric. It tests TimeListApplicationActivity for choosing
 * apps, TimeMyAppLockService, which checks usage events on a timer, and
 * WindowChangeDetectingService, which reacts to accessibility window events. It also covers
 * TimeHelperService, AppLockWatchdogTask and the wifi and bluetooth lock handling. Fake apps are
 * registered in the shadow package manager with addActivity, foreground switches are fed to the
 * shadow UsageStatsManager with toFront, and locks are stored through AppLockManager before each
 * component starts. Assertions read the intents the application started, the locked list and the
 * default shared preferences.
 */
package velrezo.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import droid.applock.lockpattern.TimeLockPatternActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import timer.lock.ui.R;
import timer.lock.ui.TimeFirstActivity;
import velrezo.applist.AppItem;

/** Issue 10: choosing apps to lock, the watch service, the accessibility service, the radio locks. */
@RunWith(RobolectricTestRunner.class)
public class AppLockerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Time of the last usage event that was added; toFront keeps each new event strictly later
     * than this one.
     */
    private long eventTime;

    /**
     * Registers pkg/.Main with a filter for the given action and category plus CATEGORY_DEFAULT,
     * so queries for launcher, home or usage-access-settings activities can find it.
     */
    private void addActivity(String pkg, String action, String category) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(category);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    private void toFront(UsageStatsManager usage, String pkg) {
        // Takes the later of the previous time plus 1 and 100 ms ago, so events stay strictly
        // increasing and lie in the recent past. For example, with the previous time at 0 and the
        // clock at 5,000, the event gets 4,900, and a second call in the same millisecond gets
        // 4,901.
        eventTime = Math.max(eventTime + 1, System.currentTimeMillis() - 100);
        shadowOf(usage).addEvent(pkg, eventTime, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /**
     * Builds a window-state-changed event that names pkg; null is passed on as given for the
     * no-package case.
     */
    private static AccessibilityEvent windowOf(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        return e;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingAppsStoresTheirLockAndLeavingStartsTheService() throws Exception {
        addActivity("com.example.mail", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        new AppLockManager(app).setLockState("com.google.android.packageinstaller", 1);
        prefs.edit().putBoolean("passSet", false).commit();
        ActivityController<TimeListApplicationActivity> c =
                Robolectric.buildActivity(TimeListApplicationActivity.class).setup();
        ListView list = c.get().findViewById(R.id.grid_app_listing);
        // The app list fills asynchronously, so the loop waits for rows to appear: up to 200
        // rounds of a 10 ms sleep followed by a main-looper idle.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        // Measuring and laying out at 480x4000 creates the child views, so getChildAt returns real
        // rows for performItemClick.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Row 1 is the "com.wifi" entry, row 2 is "com.bt" and row 4 is the mail app.
        assertEquals("com.wifi", ((AppItem) list.getItemAtPosition(1)).packageName);
        assertEquals("com.bt", ((AppItem) list.getItemAtPosition(2)).packageName);
        assertEquals("com.example.mail", ((AppItem) list.getItemAtPosition(4)).packageName);

        list.performItemClick(list.getChildAt(4), 4, 4);
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(0), 0, 0); // a title row is not toggled
        // Clicking the "com.wifi" row also sets the wifiLock preference.
        assertTrue(prefs.getBoolean("wifiLock", false));
        // The installer's stored lock survives the list's addPackage.
        assertEquals(3, new AppLockManager(app).getLockedPackages().size());
        assertTrue(new AppLockManager(app).getLockedPackages().containsAll(
                Arrays.asList("com.example.mail", "com.wifi", "com.google.android.packageinstaller")));

        // Pausing the list screen starts TimeMyAppLockService.
        c.pause();
        assertEquals(TimeMyAppLockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Clicking a locked row again removes its lock.
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertFalse(new AppLockManager(app).getLockedPackages().contains("com.example.mail"));
    }

    @Test
    public void freshInstallAsksForAPatternAndUsageAccess() {
        // Usage access is reported as not granted, and a settings activity for the usage-access
        // action exists, so the screen has somewhere to send the user.
        addActivity("com.android.settings", Settings.ACTION_USAGE_ACCESS_SETTINGS, Intent.CATEGORY_DEFAULT);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        TimeListApplicationActivity a = Robolectric.buildActivity(TimeListApplicationActivity.class).setup().get();
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TimeLockPatternActivity.createPatternAction, create.intent.getAction());
        // Pattern creation uses request code 1231, and the result below is matched to it.
        assertEquals(1231, create.requestCode);
        // The usage-access dialog shows only after a delay, which this one-second idle covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, null);
        // An OK from pattern creation sets isPattern but leaves passSet false.
        assertTrue(prefs.getBoolean("isPattern", false));
        assertFalse(prefs.getBoolean("passSet", true));

        prefs.edit().putBoolean("passSet", true).commit();
        a = Robolectric.buildActivity(TimeListApplicationActivity.class).setup().get();
        // With passSet true the screen starts a check for a result, and cancelling that check
        // finishes the screen.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void serviceLocksTheAppInFrontAsThePrefsSay() throws Exception {
        addActivity("com.home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        new AppLockManager(app).setLockState("com.example.mail", 1);
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        toFront(usage, "com.example.mail");
        // setupService runs onCreate and onStartCommand. The service must then be in the
        // foreground with a notification and have started TimeHelperService.
        TimeMyAppLockService service = Robolectric.setupService(TimeMyAppLockService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(TimeHelperService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent pin = null;
        for (int i = 0; i < 200 && pin == null; i++) { // the service's own timer, every 500 ms
            // Waits up to about 10 seconds, in 200 sleeps of 50 ms, for the timer thread to start
            // the lock screen.
            Thread.sleep(50);
            pin = shadowOf(app).getNextStartedActivity();
        }
        // The timer is cancelled, and the short sleep gives any run already in progress time to
        // end. After that, runs happen only through direct timerTask.run calls.
        service.timer.cancel();
        Thread.sleep(50);
        assertEquals(TimeAppLockActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("com.example.mail", TimeMyAppLockService.currentLockedPackage);

        shadowOf(app).clearNextStartedActivities();
        // An unlocked package in front starts nothing.
        toFront(usage, "com.example.free");
        service.timerTask.run();
        assertNull(shadowOf(app).getNextStartedActivity());

        toFront(usage, "com.example.mail");
        // With isPattern set, the same locked app now gets TimeLockPatternActivity, with the
        // package in packName.
        prefs.edit().putBoolean("isPattern", true).commit();
        service.timerTask.run();
        Intent pattern = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeLockPatternActivity.class.getName(), pattern.getComponent().getClassName());
        assertEquals("com.example.mail", pattern.getStringExtra("packName"));

        // isFrozen suppresses locking even for a locked app in front.
        prefs.edit().putBoolean("isFrozen", true).commit();
        service.timerTask.run();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void serviceFollowsItsBroadcastsAndStopsWhenNothingIsLocked() {
        addActivity("com.home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        AppLockManager manager = new AppLockManager(app);
        manager.setLockState("com.example.mail", 1);
        TimeMyAppLockService service = Robolectric.setupService(TimeMyAppLockService.class);
        // The timer is stopped at once, so only the broadcasts below drive the service.
        service.timer.cancel();

        manager.setLockState("com.example.chat", 1);
        // ACTION_REFRESH reloads the locks from AppLockManager, and ACTION_UNLOCK with packName
        // drops just that package from the static list.
        app.sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH));
        idle();
        assertTrue(TimeMyAppLockService.lockedPackages.contains("com.example.chat"));
        app.sendBroadcast(new Intent(AppLockUtils.ACTION_UNLOCK).putExtra("packName", "com.example.chat"));
        idle();
        assertEquals(Arrays.asList("com.example.mail"), TimeMyAppLockService.lockedPackages);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Once no package is locked, a refresh makes the service stop itself.
        manager.setLockState("com.example.mail", 0);
        manager.setLockState("com.example.chat", 0);
        app.sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH));
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void windowOfALockedAppOpensTheLockScreen() {
        addActivity("com.home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        AppLockManager manager = new AppLockManager(app);
        manager.setLockState("com.example.mail", 1);
        WindowChangeDetectingService service = Robolectric.setupService(WindowChangeDetectingService.class);
        // Called before any event, as happens when the service is connected.
        service.onServiceConnected();

        // The first window of a locked app opens the PIN screen with fromAccess set. Repeated
        // events for that app, and an event for an unlocked app, start nothing.
        service.onAccessibilityEvent(windowOf("com.example.mail"));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeAppLockActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("fromAccess", false));
        service.onAccessibilityEvent(windowOf("com.example.mail")); // still the same app
        service.onAccessibilityEvent(windowOf("com.example.chat"));
        assertNull(shadowOf(app).getNextStartedActivity());

        manager.setLockState("com.example.chat", 1);
        // The chat lock is stored and a screen-off broadcast is delivered; after that, the chat
        // window opens the pattern screen.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        prefs.edit().putBoolean("isPattern", true).commit();
        service.onAccessibilityEvent(windowOf("com.example.chat"));
        Intent pattern = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeLockPatternActivity.class.getName(), pattern.getComponent().getClassName());
        assertEquals("com.example.chat", pattern.getStringExtra("packName"));
        assertTrue(pattern.getBooleanExtra("fromAccess", false));

        service.onAccessibilityEvent(windowOf("com.home")); // home: the same app locks again
        // With isFrozen set, even a locked app shown after home starts nothing.
        prefs.edit().putBoolean("isFrozen", true).commit();
        service.onAccessibilityEvent(windowOf("com.example.chat"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void windowWithNoPackageIsPassedOver() {
        addActivity("com.home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        new AppLockManager(app).setLockState("com.example.mail", 1);
        WindowChangeDetectingService service = Robolectric.setupService(WindowChangeDetectingService.class);
        service.onServiceConnected();
        // An event with a null package name is skipped without error, and the next event still
        // locks.
        service.onAccessibilityEvent(windowOf(null));
        service.onAccessibilityEvent(windowOf("com.example.mail"));
        assertEquals(TimeAppLockActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appListFaceDownActsAgainAfterThePhoneWasLifted() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        prefs.edit().putBoolean("passSet", false).putBoolean("faceDown", true).commit();
        TimeListApplicationActivity a = Robolectric.buildActivity(TimeListApplicationActivity.class).setup().get();
        // Down, lifted and down again must give two home launches, showing that the lift re-arms
        // the trigger.
        for (float z : new float[] {-9.5f, 5f, -9.5f}) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, z}).build());
        }
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void helperServiceEndsAtOnceAndWatchdogClosesSettingsOutOfFront() throws Exception {
        TimeHelperService helper = Robolectric.buildService(TimeHelperService.class).create().get();
        // With a null intent, onStartCommand returns START_NOT_STICKY, and the service leaves the
        // foreground and stops itself at once.
        assertEquals(Service.START_NOT_STICKY, helper.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(helper).isForegroundStopped());
        assertTrue(shadowOf(helper).isStoppedBySelf());

        // With no running processes reported, the stopped settings screen is closed by its
        // watchdog. The loop waits up to about 2 seconds of 20 ms sleeps for that to happen.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(new ArrayList<>());
        TimeApplockSettingActivity settings =
                Robolectric.buildActivity(TimeApplockSettingActivity.class).setup().pause().stop().get();
        for (int i = 0; i < 100 && !settings.isFinishing(); i++) {
            Thread.sleep(20);
        }
        assertTrue(settings.isFinishing());

        // With the screen off, a single watchdog run started directly opens TimeFirstActivity.
        shadowOf(app.getSystemService(PowerManager.class)).setIsScreenOn(false);
        settings = Robolectric.buildActivity(TimeApplockSettingActivity.class).setup().get();
        new AppLockWatchdogTask(settings).run();
        assertEquals(TimeFirstActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lockedRadiosAreTurnedBackOffAndAskForTheLock() {
        prefs.edit().putBoolean("wifiLock", true).putBoolean("btLock", true).commit();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        assertTrue(wifi.setWifiEnabled(true));
        // A state-change broadcast carrying WIFI_STATE_ENABLED, with wifiLock set, makes wifi turn
        // back off at once. The lock screen with wifiLock follows after a delay, which the
        // one-second idle covers.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        assertFalse(wifi.isWifiEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeAppLockActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("wifiLock", false));

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        assertTrue(bt.enable());
        // For bluetooth, the turning-on state is already enough: the radio is switched off and,
        // after the delay, the lock screen opens with btLock set.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        idle();
        assertFalse(bt.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("btLock", false));
    }
}
