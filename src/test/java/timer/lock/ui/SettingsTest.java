/*
 * Exercises the settings hub and the screens it opens, under Robolectric. Each test builds the
 * hub, clicks its rows and switches, and checks the default shared preferences, the dialogs shown
 * and the intents started. A started intent is then used to build the next screen, as the
 * passcode, email and uninstall tests do. Helpers fake finger drags on the clock dial and
 * accelerometer events in the vault, so stored settings are checked by their effect as well as by
 * their values. An accelerometer is added to the sensor manager before each test so face-down
 * listeners have a sensor to register on.
 */
package timer.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.app.KeyguardManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import droid.deviceadmin.TimeMyAdmin;
import droid.files.config.AdConfig;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import velrezo.applock.TimeApplockSettingActivity;

/** Issue 8: the settings hub and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	TimeLockApplication app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// The cast lets the passcode tests call saveTime on the application directly.
		app = (TimeLockApplication) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idle(int seconds) {
		// Advances the main looper clock by whole seconds, running every task that falls due on
		// the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	TimeSettingActivity openSettings() {
		return Robolectric.buildActivity(TimeSettingActivity.class).setup().get();
	}

	Intent next(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void switchesStoreTheirPrefsAndShowThemAgain() {
		// Gives the device fingerprint hardware, one enrolled print and a secure lock screen
		// before the screen opens, so the fingerprint slider has something to turn on.
		ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
		finger.setIsHardwareDetected(true);
		finger.setDefaultFingerprints(1);
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		// A stored recovery question and answer that the reopened screen must show.
		prefs.edit().putString("seq_question", "Pet?").putString("seq_answer", "Rex").commit();
		TimeSettingActivity a = openSettings();
		// One click on each slider turns its preference on.
		for (int id : new int[] { R.id.fingerprintSlider, R.id.nightModeSlider, R.id.faceDownSlider, R.id.equalSlider })
			a.findViewById(id).performClick();
		assertTrue(prefs.getBoolean("isFinger", false));
		assertTrue(prefs.getBoolean("isNightMode", false));
		assertTrue(prefs.getBoolean("faceDown", false));
		assertTrue(prefs.getBoolean("needEqual", false));
		a.findViewById(R.id.settingsInterval).performClick();
		// Interval item index 3 stores 8, which the reopened screen shows as 8 sec.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		assertEquals(8, prefs.getInt("interval", 0));
		a.findViewById(R.id.sett_rating).performClick();
		// Rating starts a view intent whose data is the store page for this app's package.
		assertEquals("https://play.google.com/store/apps/details?id=timer.lock.ui", next(a).getDataString());
		a.findViewById(R.id.appLockStrip).performClick();
		assertEquals(TimeApplockSettingActivity.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.settings_more_button).performClick();
		// The more button shows a dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		a.findViewById(R.id.back_button_setting).performClick();
		assertTrue(a.isFinishing());

		// Night mode is read back through AppLockUtils.nightMode, which the reopened screen reloads.
		velrezo.applock.AppLockUtils.nightMode = false;
		TimeSettingActivity b = openSettings();
		// On reopening, all four switches come back checked.
		for (int id : new int[] { R.id.fingerprintSwitch, R.id.nightModeSwitch, R.id.faceDownSwitch, R.id.needEqual })
			assertTrue(((SwitchCompat) b.findViewById(id)).isChecked());
		assertEquals(View.VISIBLE, b.findViewById(R.id.nightModeOverlay).getVisibility());
		assertEquals("8 sec", ((TextView) b.findViewById(R.id.intervalLabel)).getText().toString());
		assertEquals("Pet?", ((TextView) b.findViewById(R.id.Seq_Question)).getText().toString());
		assertEquals("Rex", ((TextView) b.findViewById(R.id.Seq_Answer)).getText().toString());
		// A click on the night mode slider turns the stored flag off again.
		b.findViewById(R.id.nightModeSlider).performClick();
		assertFalse(prefs.getBoolean("isNightMode", true));
	}

	/** Spins the six wheels of the change screen and presses save. */
	TimeChangePasscodeActivity change(int... times) {
		TimeSettingActivity s = openSettings();
		s.findViewById(R.id.change_login_pass).performClick();
		TimeChangePasscodeActivity a = Robolectric.buildActivity(TimeChangePasscodeActivity.class, next(s)).setup().get();
		// Order of the times argument: current hour and minute, new hour and minute, then
		// confirmation hour and minute; each value is a spinner position.
		int[] ids = { R.id.currentHour, R.id.currentMinute, R.id.newHour, R.id.newMinute, R.id.confirmHour, R.id.confirmMinute };
		for (int i = 0; i < 6; i++)
			((Spinner) a.findViewById(ids[i])).setSelection(times[i]);
		// Spinner selection callbacks arrive through the main looper, so they run here before save
		// reads the wheels.
		idle();
		a.findViewById(R.id.change_save_button).performClick();
		return a;
	}

	@Test
	public void changePasscodeRefusesAWrongCurrentTimeAndUnequalNewTimes() {
		// Stores 3:15 as the passcode; the stored hash is kept to prove that refused changes leave
		// it alone.
		app.saveTime(3, 15);
		String stored = app.getSharedPreferences("passcode", 0).getString("storedPassword", "");
		// Current hour 2 against the stored 3 is refused, and the screen stays open.
		assertFalse(change(2, 15, 5, 40, 5, 40).isFinishing());
		assertEquals("Current time is wrong", ShadowToast.getTextOfLatestToast());
		// The current time matches, but the confirmation hour 6 differs from the new hour 5.
		assertFalse(change(3, 15, 5, 40, 6, 40).isFinishing());
		assertEquals("New times do not match", ShadowToast.getTextOfLatestToast());
		assertEquals(stored, app.getSharedPreferences("passcode", 0).getString("storedPassword", ""));
	}

	@Test
	public void changedPasscodeIsTheOnlyTimeThatOpensTheClock() {
		app.saveTime(3, 15);
		// Clears the first-run flag so the clock runs in its normal mode rather than first-run
		// setup.
		prefs.edit().putBoolean("isFirstTime", false).commit();
		// A matching change finishes the screen and also stores the new hour and minute as plain
		// prefs.
		assertTrue(change(3, 15, 5, 40, 5, 40).isFinishing());
		assertEquals(5, prefs.getInt("hour", -1));
		assertEquals(40, prefs.getInt("minute", -1));
		// Afterwards the old time no longer opens the vault, and the new one does.
		assertFalse(clockOpensWith(3, 15));
		assertTrue(clockOpensWith(5, 40));
	}

	/** Sets the clock's hands to h:m with the fingers and presses the input button. */
	boolean clockOpensWith(int hour, int minute) {
		TimeClockActivity6 clock = Robolectric.buildActivity(TimeClockActivity6.class).setup().get();
		idle(1);
		clock.findViewById(R.id.input_image_view).performClick();
		// The first tap and wait come before the hands move; the second tap submits the time
		// shown.
		idle(2);
		View dial = clock.findViewById(R.id.root_view);
		// Minute hand first at 6 degrees per minute, then hour hand at 30 degrees per hour; 5:40
		// gives 240 and 150 degrees, with no fraction for the minutes.
		drag(dial, minute * 6);
		drag(dial, hour * 30);
		clock.findViewById(R.id.input_image_view).performClick();
		idle(2);
		Intent next = next(clock);
		// True only when the clock went on to start the vault.
		return next != null && TimeMainActivity.class.getName().equals(next.getComponent().getClassName());
	}

	/** Drags the hand that stands at 12 round to the given angle. */
	void drag(View dial, float degrees) {
		// c is the dial's centre on both axes, since width is used for y as well, and r is half
		// the way from the centre to the edge.
		float c = dial.getWidth() / 2f, r = c / 2;
		double rad = Math.toRadians(degrees);
		// Point at the angle measured clockwise from 12: x grows with sine, y shrinks with cosine
		// because screen y runs down. With width 400, c is 200 and r is 100, so 240 degrees gives
		// about (113, 250).
		float x = c + (float) (r * Math.sin(rad)), y = c - (float) (r * Math.cos(rad));
		long t = SystemClock.uptimeMillis();
		// Down lands at 12 o'clock at radius r, where the hand is taken to stand; all three events
		// share one time stamp.
		dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c, c - r, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle(2);
	}

	View choose(TimeSettingActivity a, int radio) {
		// The choice dialog is a fragment and is only attached once the main looper runs its
		// transaction.
		a.findViewById(R.id.settingsAppChoice).performClick();
		idle();
		((DialogFragment) a.getFragmentManager().findFragmentByTag("alert_dialog_radio")).getView()
				.findViewById(radio).performClick();
		idle();
		// Returns the view of whichever dialog the choice opened next, such as the app list.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void faceDownChoicesAreStoredAndTheVaultActsOnThem() {
		TimeSettingActivity a = openSettings();
		// Turns face-down on before its action is picked.
		a.findViewById(R.id.faceDownSlider).performClick();
		TextView label = (TextView) a.findViewById(R.id.selectionLabel);

		choose(a, R.id.choiceUrl);
		AlertDialog urlDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText url = (EditText) shadowOf(urlDialog).getView();
		url.setText("not a url");
		// The refused input leaves the dialog usable, so the second attempt types into the same
		// field.
		urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("INVALID URL", ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getString("URL_Name", null));
		url.setText("example.com");
		urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A bare host gets the http scheme put in front, and web page is stored as position 2.
		assertEquals("http://example.com", prefs.getString("URL_Name", null));
		assertEquals(2, prefs.getInt("selectedPos", 0));
		assertEquals("Open a web page: http://example.com", label.getText().toString());
		// Laid face down, the vault opens that address.
		Intent opened = faceDownInVault();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://example.com", opened.getDataString());

		// Row 0 of the app list is this app; choosing it stores its package and position 1.
		ListView apps = (ListView) choose(a, R.id.choiceApp).findViewById(R.id.appListView);
		shadowOf(apps).performItemClick(0);
		assertEquals("timer.lock.ui", prefs.getString("Package_Name", null));
		assertEquals(1, prefs.getInt("selectedPos", 0));
		String appName = prefs.getString("app_name", null);
		assertEquals("Open an app: " + appName, label.getText().toString());
		assertEquals("timer.lock.ui", faceDownInVault().getComponent().getPackageName());

		// None stores position 0 and makes the vault go to the home screen.
		choose(a, R.id.choiceNone);
		assertEquals(0, prefs.getInt("selectedPos", 9));
		assertEquals(app.getString(R.string.selected_none), label.getText().toString());
		assertTrue(faceDownInVault().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void faceDownSwitchStartsAndStopsTheSensorListener() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ActivityController<TimeSettingActivity> c = Robolectric.buildActivity(TimeSettingActivity.class).setup();
		c.get().findViewById(R.id.faceDownSlider).performClick();
		// Switching on registers one listener; stopping the screen removes it, and resuming adds
		// it back.
		assertEquals(1, shadowOf(sm).getListeners().size());
		c.pause().stop();
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		c.start().resume();
		assertEquals(1, shadowOf(sm).getListeners().size());
		c.get().findViewById(R.id.faceDownSlider).performClick();
		// Switching off removes it, and a later restart does not bring it back.
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		c.pause().stop().start().resume();
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	@Test
	public void appPickerTakesAnAppWithAStyledLabel() {
		// Gives this app a bold label, so the picker has to store only its plain text.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("timer.lock.ui").applicationInfo.nonLocalizedLabel = Html.fromHtml("<b>Clock</b>");
		TimeSettingActivity a = openSettings();
		ListView apps = (ListView) choose(a, R.id.choiceApp).findViewById(R.id.appListView);
		shadowOf(apps).performItemClick(0);
		assertEquals("Clock", prefs.getString("app_name", null));
		assertEquals("Open an app: Clock", ((TextView) a.findViewById(R.id.selectionLabel)).getText().toString());
	}

	/** Opens the vault, lays the phone face down and returns what the vault started. */
	Intent faceDownInVault() {
		// Points the vault at a folder inside the app's files directory before it is built.
		AdConfig.privateDir = AdConfig.currentPath = app.getFilesDir() + "/locker1762";
		ActivityController<TimeMainActivity> c = Robolectric.buildActivity(TimeMainActivity.class).setup();
		TimeMainActivity vault = c.get();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// A z reading of -9.5 means gravity points out of the back of the screen, that is, the
		// phone lies face down.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 0, -9.5f }).build());
		Intent opened = next(vault);
		// Tearing the vault down keeps its listener from reacting to the next call's event.
		c.pause().stop().destroy();
		return opened;
	}

	@Test
	public void recoveryEmailIsSavedAndABadOneRefused() {
		// An account on the device fills the email screen's account list.
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
		TimeSettingActivity s = openSettings();
		s.findViewById(R.id.update_email).performClick();
		Intent i = next(s);
		TimeSetEmailActivity a = Robolectric.buildActivity(TimeSetEmailActivity.class, i).setup().get();
		EditText input = (EditText) a.findViewById(R.id.email_input_text);
		// This address is refused: the screen stays open and nothing is stored.
		input.setText("me@nowhere");
		a.findViewById(R.id.save_button).performClick();
		assertFalse(a.isFinishing());
		assertNull(prefs.getString("regEmail", null));
		ListView accounts = (ListView) a.findViewById(R.id.list_view);
		// Picking row 0 copies the account name into the input.
		shadowOf(accounts).performItemClick(0);
		assertEquals("me@example.com", input.getText().toString());
		a.findViewById(R.id.save_button).performClick();
		assertTrue(a.isFinishing());
		assertEquals("me@example.com", prefs.getString("regEmail", null));
		// Hands the email screen's result back to the hub, which then shows the saved address.
		shadowOf(s).receiveResult(i, shadowOf(a).getResultCode(), null);
		assertEquals("me@example.com", ((TextView) s.findViewById(R.id.regEmail)).getText().toString());
	}

	@Test
	public void uninstallProtectionRequestsAndRemovesDeviceAdmin() {
		TimeSettingActivity s = openSettings();
		s.findViewById(R.id.infoIconUninstall).performClick();
		UninstallProtectionActivity a = Robolectric.buildActivity(UninstallProtectionActivity.class, next(s)).setup().get();
		// Turning protection on asks first; confirming starts the system request to add this app's
		// admin receiver.
		a.findViewById(R.id.protection_layout).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent request = next(a);
		ComponentName admin = new ComponentName(app, TimeMyAdmin.class);
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// The pref is already set when the request starts, before any admin is active.
		assertTrue(prefs.getBoolean("uninstall", false));

		DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
		// With the admin reported active, a new screen shows the switch on; clicking it clears the
		// pref and removes the admin.
		shadowOf(dpm).setActiveAdmin(admin);
		a = Robolectric.buildActivity(UninstallProtectionActivity.class).setup().get();
		assertTrue(((SwitchCompat) a.findViewById(R.id.uninstall_switch)).isChecked());
		a.findViewById(R.id.protection_layout).performClick();
		assertFalse(prefs.getBoolean("uninstall", true));
		assertFalse(dpm.isAdminActive(admin));
	}
}
