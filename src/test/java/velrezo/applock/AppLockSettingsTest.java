/*
 * Exercises TimeApplockSettingActivity under Robolectric. Each test builds the screen, clicks rows
 * by id and picks items from the latest alert dialog with chooseItem, then checks the default
 * shared preferences, the texts shown, started intents and scheduled alarms. Lock-type changes are
 * completed by passing results back through receiveResult. The pause is ended by sending the
 * scheduled alarm's PendingIntent, and face-down detection is driven by pushing accelerometer
 * events to the listeners.
 */
package velrezo.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import droid.applock.lockpattern.TimeLockPatternActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import timer.lock.ui.R;

/** Issue 11, job 4: the app-lock settings and the alarm that ends "disable for N hours". */
@RunWith(RobolectricTestRunner.class)
public class AppLockSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Drains the main looper after the click so that work posted by the dialog's handler has run
     * before the assertions.
     */
    private static void chooseItem(int item) {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void eachSwitchAndChoiceIsStored() {
        TimeApplockSettingActivity a = Robolectric.buildActivity(TimeApplockSettingActivity.class).setup().get();
        // Each row is clicked once. The assertions expect sound to end up off and the other four
        // switches on.
        for (int row : new int[] {R.id.soundClickRow, R.id.vibClickRow, R.id.stealthClickRow,
                R.id.dtouchScreenRow, R.id.uninstallProtectionRow}) {
            a.findViewById(row).performClick();
        }
        assertFalse(prefs.getBoolean("sound_flag_app", true));
        assertTrue(prefs.getBoolean("vib_flag_app", false));
        assertTrue(prefs.getBoolean("stealthMode", false));
        assertTrue(prefs.getBoolean("instaLock", false));
        assertTrue(prefs.getBoolean("uninstallProtection", false));
        // Turning uninstall protection on locks the package installer through AppLockManager. A
        // second click unlocks it, which leaves no locked packages at all.
        assertEquals(Arrays.asList("com.google.android.packageinstaller"), new AppLockManager(app).getLockedPackages());
        a.findViewById(R.id.uninstallProtectionRow).performClick();
        assertTrue(new AppLockManager(app).getLockedPackages().isEmpty());

        a.findViewById(R.id.pcheckRepoprtSecAction).performClick();
        // Item 1 of the relock dialog stores immediately=false and shows "After screen turns off".
        chooseItem(1);
        assertFalse(prefs.getBoolean("immediately", true));
        assertEquals("After screen turns off", text(a, R.id.relockText));

        a.findViewById(R.id.pfCheckAccessibility).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // A new instance reads the same preferences, so its switches and relock text must reflect
        // the choices made above.
        TimeApplockSettingActivity again = Robolectric.buildActivity(TimeApplockSettingActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.vibCheckForApp)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.soundCheckForApp)).isChecked());
        assertEquals("After screen turns off", text(again, R.id.relockText));
    }

    @Test
    public void lockTypeIsStoredOnceTheNewLockIsSet() {
        TimeApplockSettingActivity a = Robolectric.buildActivity(TimeApplockSettingActivity.class).setup().get();
        a.findViewById(R.id.filckLockTypeRow).performClick();
        // Item 1 picks the pattern lock, which starts pattern creation for a result. isPattern is
        // written only on RESULT_OK, never on a cancel.
        chooseItem(1);
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TimeLockPatternActivity.createPatternAction, create.intent.getAction());
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("isPattern", false));
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("isPattern", false));
        assertEquals("Pattern", text(a, R.id.alckLockTypeText));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pagePatternSetting).getVisibility());

        // Changing the pattern checks the old one first, then creates the new one.
        a.findViewById(R.id.alckResetChange).performClick();
        // The compare step must come first, and only its OK result leads to a new create request.
        ShadowActivity.IntentForResult check = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TimeLockPatternActivity.comparePatternAction, check.intent.getAction());
        shadowOf(a).receiveResult(check.intent, Activity.RESULT_OK, null);
        assertEquals(TimeLockPatternActivity.createPatternAction,
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());

        a.findViewById(R.id.filckLockTypeRow).performClick();
        // Item 0 goes back to a PIN through TimeSetAppPwdActivity. Its OK result clears isPattern
        // and shows the passcode section.
        chooseItem(0);
        ShadowActivity.IntentForResult pin = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TimeSetAppPwdActivity.class.getName(), pin.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(pin.intent, Activity.RESULT_OK, null);
        assertFalse(prefs.getBoolean("isPattern", true));
        assertEquals(View.VISIBLE, a.findViewById(R.id.alcPasscodeSetting).getVisibility());

        a.findViewById(R.id.alckSetPassword).performClick();
        // The set-password row opens the PIN screen with isFromReset set.
        assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getBooleanExtra("isFromReset", false));
    }

    @Test
    public void disablingForAnHourLastsUntilTheAlarmFires() throws Exception {
        TimeApplockSettingActivity a = Robolectric.buildActivity(TimeApplockSettingActivity.class).setup().get();
        a.findViewById(R.id.pcheckRepoprtPrimaryAction).performClick();
        // Item 1 of the primary-action dialog pauses the lock: isFrozen is set, the message starts
        // with "Disabled until " and an alarm is scheduled.
        chooseItem(1);
        assertTrue(prefs.getBoolean("isFrozen", false));
        assertTrue(text(a, R.id.fragFreezeMsg).startsWith("Disabled until "));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must fall one hour ahead, which is 3,600,000 ms, give or take 60,000 ms for
        // the time the test takes.
        assertEquals(3600000, alarm.triggerAtTime - System.currentTimeMillis(), 60000);

        // Sending the alarm's PendingIntent and draining the looper runs its receiver. That clears
        // isFrozen, sets startApplock and starts TimeMyAppLockService.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertTrue(prefs.getBoolean("startApplock", false));
        assertEquals(TimeMyAppLockService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Item 3 starts another pause, so there is a pending alarm for the final check to find
        // cancelled.
        a.findViewById(R.id.pcheckRepoprtPrimaryAction).performClick();
        chooseItem(3);
        a.findViewById(R.id.pcheckRepoprtPrimaryAction).performClick();
        chooseItem(0); // "Enable App Lock" ends the pause at once and drops the alarm
        assertFalse(prefs.getBoolean("isFrozen", true));
        assertEquals("App Lock Enabled", text(a, R.id.fragFreezeMsg));
        assertEquals(null, alarms.getNextScheduledAlarm());
    }

    @Test
    public void faceDownActsAgainAfterThePhoneWasLifted() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        // An accelerometer is added to the shadow sensor manager before the screen is built, so
        // the screen has a sensor to listen to.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        prefs.edit().putBoolean("faceDown", true).commit();
        TimeApplockSettingActivity a = Robolectric.buildActivity(TimeApplockSettingActivity.class).setup().get();
        // Down, still down, picked up, down again: home opens on each of the two times down.
        for (float z : new float[] {-9.5f, -9.6f, 5f, -9.5f}) {
            // Only z varies between events: about -9.5 means face down, 5 means lifted. The
            // repeated down reading must not launch home again, and the lift re-arms the trigger.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, z}).build());
        }
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // A third launch would mean the repeated down reading had fired.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
