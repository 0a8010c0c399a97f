/*
 * Tests the passcode dial of TimeClockActivity6 and the screens around it. The passcode is a clock
 * time: the user drags the minute hand, then the hour hand, and taps. The helpers turn angles into
 * touches at 80% of the dial radius, and clock(h, m) stores the passcode hash and the hour and
 * minute before building the activity. The tests cover first-run setup, setting the passcode
 * twice, unlocking, lockouts that survive a reopen, self-destruction, the 10:10 reset shortcut,
 * reset mail through local HTTP servers, and locking again after screen off. The main looper is
 * idled in fixed steps because the screens post delayed work.
 */
package timer.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import droid.framework.core.BaseApplication;
import droid.framework.core.Digest;
import droid.projectstar.timelock.android.database.FeatureFlags;
import droid.projectstar.timelock.android.database.SafeDatabaseHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class ClockPasscodeTest {
	final TimeLockApplication app = (TimeLockApplication) RuntimeEnvironment.getApplication();
	/**
	 * The default preferences hold the first-run flag, the hour and minute of the passcode, and
	 * the reset data.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Several tests point HTTP at local servers through these properties. Clearing them after each
	 * test stops a test that fails midway from sending the next one to a closed port.
	 */
	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Drags on the dial from one angle to another (0 = twelve o'clock, clockwise). */
	static void drag(Activity clock, float from, float to) {
		// The centre is taken as (w/2, w/2) from the width alone, and touches land on a circle of
		// radius 0.8 times that half-width.
		View dial = clock.findViewById(R.id.root_view);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			float c = dial.getWidth() / 2f, r = c * 0.8f;
			// DOWN goes at the from angle, and MOVE and UP at the to angle. With 0 degrees at the
			// top and angles clockwise, x = c + r sin a and y = c - r cos a; for example, 90
			// degrees gives (c + r, c), the three o'clock point.
			double a = Math.toRadians(action == MotionEvent.ACTION_DOWN ? from : to);
			MotionEvent e = MotionEvent.obtain(0, 0, action, (float) (c + r * Math.sin(a)), (float) (c - r * Math.cos(a)), 0);
			dial.dispatchTouchEvent(e);
			e.recycle();
			// A 50 ms idle after each event lets the work it posts run before the next event; 500
			// ms follow the UP.
			idle(50);
		}
		idle(500);
	}

	/**
	 * On the locked dial a first tap starts entry and a second tap submits the time shown, as the
	 * tests below do.
	 */
	static void tap(Activity clock) {
		clock.findViewById(R.id.input_image_view).performClick();
		idle(500);
	}

	/** From 00:00 in edit mode: drags the minute hand, then the hour hand, then taps (minute > 0). */
	static void setTime(Activity clock, float hourDegrees, float minuteDegrees) {
		// The minute hand moves 6 degrees per minute and the hour hand 30 degrees per hour. So
		// setTime(90, 120) enters 3:20, and setTime(300, 60) enters 10:10.
		drag(clock, 0, minuteDegrees);
		drag(clock, 0, hourDegrees);
		tap(clock);
	}

	ActivityController<TimeClockActivity6> clock(int hour, int minute) {
		// Stores the passcode hash, isFirstTime false and the hour and minute before building,
		// then idles 500 ms.
		AlarmDialActivity.savePasscode(app, AlarmDialActivity.buildHashKey(hour, minute));
		prefs.edit().putBoolean("isFirstTime", false).putInt("hour", hour).putInt("minute", minute).commit();
		ActivityController<TimeClockActivity6> controller = Robolectric.buildActivity(TimeClockActivity6.class).setup();
		idle(500);
		return controller;
	}

	/**
	 * Takes the next started activity off the queue, so a second call sees only later starts;
	 * returns null if none.
	 */
	static String started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	String text(int id) {
		return app.getString(id);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Throws a NullPointerException if no alert dialog has been shown.
	 */
	String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Reads the passcode hash that savePasscode stores in the "passcode" preferences; it is empty
	 * after self-destruction.
	 */
	String passcode() {
		return app.getSharedPreferences("passcode", 0).getString("storedPassword", null);
	}

	ShadowSoundPool sounds() throws Exception {
		// soundPool is a private field of BaseApplication, so it is read by reflection to let its
		// shadow report which sounds played.
		Field pool = BaseApplication.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(app));
	}

	@Test
	public void firstRunSetsPasswordThenCreatesFoldersAndAsksForEmail() throws Exception {
		// With no first-run flag set, the clock starts the set-password screen for a result.
		// Cancelling it shows a toast and finishes the clock.
		TimeClockActivity6 cancelled = Robolectric.buildActivity(TimeClockActivity6.class).setup().get();
		Intent first = shadowOf(cancelled).getNextStartedActivityForResult().intent;
		shadowOf(cancelled).receiveResult(first, Activity.RESULT_CANCELED, null);
		assertEquals("You have to set password to start Application", toast());
		assertTrue(cancelled.isFinishing());

		TimeClockActivity6 clock = Robolectric.buildActivity(TimeClockActivity6.class).setup().get();
		// A fresh clock asks again with request code 143; the intent from the first clock is
		// reused to build the setup screen.
		assertEquals(143, shadowOf(clock).getNextStartedActivityForResult().requestCode);
		// password and confirmation, then the security question and answer
		TimeStartSetPasswordActivity setup = Robolectric.buildActivity(TimeStartSetPasswordActivity.class, first).setup().get();
		((EditText) setup.findViewById(R.id.new_password)).setText("secret");
		((EditText) setup.findViewById(R.id.new_password_confirmed)).setText("secret");
		setup.findViewById(R.id.first_next).performClick();
		// The second layout shows after the 2000 ms idle.
		idle(2000);
		assertEquals(View.VISIBLE, setup.findViewById(R.id.second_layout).getVisibility());
		((EditText) setup.findViewById(R.id.security_question)).setText("Pet?");
		((EditText) setup.findViewById(R.id.security_answer)).setText("Rex");
		setup.findViewById(R.id.set_question).performClick();
		assertEquals("Pet?", prefs.getString("seq_question", null));
		assertEquals("Rex", prefs.getString("seq_answer", null));
		// mpass holds Digest.hash of the password, while the question and answer are stored as
		// typed.
		assertEquals(Digest.hash("secret"), prefs.getString("mpass", null));
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

		// Feeding the result back clears isFirstTime, creates Pictures, Videos and Files under
		// locker1762, and starts the email screen with fromReset true.
		shadowOf(clock).receiveResult(first, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
		assertFalse(prefs.getBoolean("isFirstTime", true));
		for (String folder : new String[] { "Pictures", "Videos", "Files" }) {
			assertTrue(folder, new File(app.getFilesDir(), "locker1762/" + folder).isDirectory());
		}
		Intent email = shadowOf(clock).getNextStartedActivity();
		assertEquals(TimeSetEmailActivity.class.getName(), email.getComponent().getClassName());
		assertTrue(email.getBooleanExtra("fromReset", false));

		// The added account becomes the list's first row; choosing it and saving stores it as
		// regEmail.
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
		TimeSetEmailActivity setEmail = Robolectric.buildActivity(TimeSetEmailActivity.class, email).setup().get();
		shadowOf((ListView) setEmail.findViewById(R.id.list_view)).performItemClick(0);
		setEmail.findViewById(R.id.save_button).performClick();
		assertEquals("me@example.com", prefs.getString("regEmail", null));
	}

	@Test
	public void settingThePasscodeTwiceStoresItAndOpensTheVault() throws Exception {
		// isFirstTime is false but no passcode is stored, so the clock shows the setup toast.
		prefs.edit().putBoolean("isFirstTime", false).commit();
		ActivityController<TimeClockActivity6> controller = Robolectric.buildActivity(TimeClockActivity6.class).setup();
		TimeClockActivity6 clock = controller.get();
		assertEquals(text(R.string.toast_passcode_setup), toast());
		idle(500);
		// 3:20 asks for a retype. 4:25 (hour 120 degrees, minute 150) fails and starts over, so
		// the next 3:20 is a first entry and starts nothing. The second 3:20 sets the passcode,
		// and the vault opens after one second.
		setTime(clock, 90, 120);
		assertEquals(text(R.string.toast_passcode_retype), toast());
		setTime(clock, 120, 150);
		assertEquals(text(R.string.toast_passcode_retype_fail), toast());
		setTime(clock, 90, 120);
		assertNull(started(clock));
		setTime(clock, 90, 120);
		assertEquals(text(R.string.toast_passcode_set), toast());
		idle(1000);
		assertEquals(TimeMainActivity.class.getName(), started(clock));
		// The stored hash and the hour and minute preferences are checked after pause().
		controller.pause();
		assertEquals(AlarmDialActivity.buildHashKey(3, 20), passcode());
		assertEquals(3, prefs.getInt("hour", -1));
		assertEquals(20, prefs.getInt("minute", -1));
	}

	@Test
	public void theRightTimeUnlocksWithTheHandsSnappedToWholeMinutes() throws Exception {
		TimeClockActivity6 clock = clock(3, 20).get();
		tap(clock);
		// 118 degrees is 19.7 minutes and 88 degrees 2.9 hours: both snap to the next whole one
		drag(clock, 0, 118);
		// digits reports 00:20 after the minute drag alone; the hour drag then makes it 03:20.
		assertEquals("0020", digits(clock));
		drag(clock, 0, 88);
		assertEquals("0320", digits(clock));
		tap(clock);
		idle(1000);
		Intent vault = shadowOf(clock).getNextStartedActivity();
		assertEquals(TimeMainActivity.class.getName(), vault.getComponent().getClassName());
		// The vault intent carries the hour and minute as extras, and the door sound has played.
		assertEquals(3, vault.getIntExtra("intent_cache_passcode1", -1));
		assertEquals(20, vault.getIntExtra("intent_cache_passcode2", -1));
		assertTrue(sounds().wasResourcePlayed(R.raw.sound_door));
	}

	/**
	 * Finds each of the four digit drawables in the activity's digit array, so each index is the
	 * digit shown; a drawable missing from the array adds -1.
	 */
	static String digits(TimeClockActivity6 clock) {
		String text = "";
		for (int id : new int[] { R.id.hour_tens_digit, R.id.hour_ones_digit, R.id.minute_tens_digit, R.id.minute_ones_digit }) {
			text += Arrays.asList(clock.getDigitDrawables()).indexOf(((ImageView) clock.findViewById(id)).getDrawable());
		}
		return text;
	}

	@Test
	public void wrongTimesWarnThenLockTheClockAcrossReopening() throws Exception {
		// Each pair of taps is one try. The first wrong try (00:00) shows the mismatch toast and
		// plays the hit sound; the second shows the 60-second delay dialog.
		ActivityController<TimeClockActivity6> controller = clock(3, 20);
		TimeClockActivity6 clock = controller.get();
		tap(clock);
		tap(clock); // 00:00
		assertEquals(text(R.string.toast_passcode_not_match), toast());
		assertTrue(sounds().wasResourcePlayed(R.raw.sound_hit));
		tap(clock);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap(clock);
		assertEquals(text(R.string.dialog_delay_message).formatted(60), dialog());
		assertCountingDown(clock);
		// The lockout survives destroying the activity: a fresh activity still shows the
		// countdown, and its button is disabled.
		controller.pause().stop().destroy();
		TimeClockActivity6 reopened = Robolectric.buildActivity(TimeClockActivity6.class).setup().get();
		idle(500);
		assertCountingDown(reopened);
	}

	static void assertCountingDown(TimeClockActivity6 clock) {
		TextView countdown = (TextView) clock.findViewById(R.id.input_hint_text);
		assertEquals(View.VISIBLE, countdown.getVisibility());
		// The pattern accepts 50 to 60, so the countdown may have ticked a few seconds since the
		// dialog.
		assertTrue(countdown.getText().toString().matches("5\\d|60"));
		assertFalse(clock.findViewById(R.id.input_image_view).isEnabled());
	}

	@Test
	public void lockoutGrowsFrom60To600Seconds() {
		int[] seconds = { 60, 120, 240, 600, 600 };
		for (int i = 0; i < seconds.length; i++) {
			// Each round presets the delay counter to 2 + i with date 0. A single wrong try then
			// shows 60, 120, 240, 600 and 600 seconds, rising to 600 and staying there.
			app.getSharedPreferences("alarm", 0).edit().putInt("passwordAttemptCount4Delay", 2 + i).putLong("passwordAttemptDate4Delay", 0).commit();
			TimeClockActivity6 clock = clock(3, 20).get();
			tap(clock);
			tap(clock);
			assertEquals(text(R.string.dialog_delay_message).formatted(seconds[i]),
					dialog());
		}
	}

	@Test
	public void fifthWrongTryWithSelfDestructionClearsPasscodeAndVault() throws Exception {
		// Checks that the first feature flag is on in this build before the test relies on
		// self-destruction.
		assertTrue(app.hasFeature(FeatureFlags.FEATURES[0]));
		File file = new File(app.getFilesDir(), "hidden.jpg");
		File memo = new File(app.getFilesDir(), "memo.3gp");
		Files.write(file.toPath(), new byte[] { 1 });
		Files.write(memo.toPath(), new byte[] { 1 });
		SQLiteDatabase db = new SafeDatabaseHelper(app).getWritableDatabase();
		// Each table gets one row, with the contents row pointing at the file and the voicememo
		// row at the memo, so the wipe must remove both rows and files.
		db.execSQL("insert into contents(type, path, thumbnail, date) values (1, ?, ?, 0)", new Object[] { file.getPath(), file.getPath() });
		db.execSQL("insert into folders(name) values ('f')");
		db.execSQL("insert into notes(date, name) values (0, 'n')");
		db.execSQL("insert into voicememo(date, name, path) values (0, 'v', ?)", new Object[] { memo.getPath() });
		db.close();

		// Without the setting the fifth wrong try is only a wrong try
		app.getSharedPreferences("alarm", 0).edit().putInt("passwordFailCount", 4).commit();
		ActivityController<TimeClockActivity6> controller = clock(3, 20);
		tap(controller.get());
		tap(controller.get());
		assertEquals(text(R.string.toast_passcode_not_match), toast());
		controller.pause();
		assertEquals(AlarmDialActivity.buildHashKey(3, 20), passcode());

		app.getSharedPreferences("setting", 0).edit().putBoolean("self_destruction_activate", true).commit();
		// The delay counter is reset along with the fail count before the second run.
		app.getSharedPreferences("alarm", 0).edit().putInt("passwordFailCount", 4).putInt("passwordAttemptCount4Delay", 0).commit();
		TimeClockActivity6 clock = clock(3, 20).get();
		tap(clock);
		tap(clock);
		assertEquals(text(R.string.dialog_reset_message), dialog());
		// After the wipe the stored passcode is the empty string.
		assertEquals("", passcode());
		// the memo's file goes last
		for (long end = System.currentTimeMillis() + 10000; memo.exists() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			idle(50);
		}
		assertFalse(file.exists());
		db = new SafeDatabaseHelper(app).getReadableDatabase();
		for (String table : new String[] { "contents", "folders", "notes", "voicememo" }) {
			assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
		}
		db.close();
	}

	@Test
	public void tenPastTenOpensTheResetScreenUnlessItIsThePasscode() {
		TimeClockActivity6 clock = clock(3, 20).get();
		tap(clock);
		// 10:10 with a passcode of 3:20 opens the reset screen, carrying the current hour and
		// minute as extras.
		setTime(clock, 300, 60);
		idle(1000);
		Intent reset = shadowOf(clock).getNextStartedActivity();
		assertEquals(TimeResetActivity.class.getName(), reset.getComponent().getClassName());
		assertEquals(3, reset.getIntExtra("intent_cache_passcode1", -1));
		assertEquals(20, reset.getIntExtra("intent_cache_passcode2", -1));

		// When 10:10 is itself the passcode, the same entry opens the vault instead.
		clock = clock(10, 10).get();
		tap(clock);
		setTime(clock, 300, 60);
		idle(1000);
		assertEquals(TimeMainActivity.class.getName(), started(clock));
	}

	@Test
	public void resetScreenMailsThePasscodeThroughTheMailServer() throws Exception {
		File dir = Files.createTempDirectory("mail").toFile();
		File outbox = new File(dir, "outbox.txt");
		// AppDataServer records each mail it relays in the outbox file, which is compared at the
		// end.
		HttpServer mail = server.AppDataServer.start(0, dir, outbox);
		try {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(mail.getAddress().getPort()));
			prefs.edit().putString("regEmail", "me@example.com").commit();
			Intent intent = new Intent(app, TimeResetActivity.class).putExtra("intent_cache_passcode1", 3).putExtra("intent_cache_passcode2", 20);
			TimeResetActivity reset = Robolectric.buildActivity(TimeResetActivity.class, intent).setup().get();
			reset.findViewById(R.id.reset_mail_button).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("me@example.com", ((TextView) dialog.findViewById(R.id.emailText)).getText().toString());
			dialog.findViewById(R.id.ok).performClick();
			// Sending runs off the main thread, so the loop polls the toast for up to ten seconds.
			for (long end = System.currentTimeMillis() + 10000; !"Email Sent Successfully!".equals(toast()) && System.currentTimeMillis() < end;) {
				Thread.sleep(50);
				idle(10);
			}
			assertEquals("Email Sent Successfully!", toast());
			// The outbox holds the recipient line, the message with the passcode as hour:minute,
			// and a closing dot line.
			assertEquals("To: me@example.com\nYour clock passcode is 3:20\n.\n", new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));
		} finally {
			mail.stop(0);
		}
	}

	@Test
	public void resetMailSkipsANetworkThatVanishedAndReportsAMailThatWasNotSent() throws Exception {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// The network is listed but has no info. Pressing OK gives the connect toast and leaves
		// the dialog open.
		shadowOf(cm).clearAllNetworks();
		// listed by getAllNetworks, but gone by the time its info is asked for
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), null);
		prefs.edit().putString("regEmail", "me@example.com").commit();
		Intent intent = new Intent(app, TimeResetActivity.class).putExtra("intent_cache_passcode1", 3).putExtra("intent_cache_passcode2", 20);
		TimeResetActivity reset = Robolectric.buildActivity(TimeResetActivity.class, intent).setup().get();
		reset.findViewById(R.id.reset_mail_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("Please connect to internet", toast());
		assertTrue(dialog.isShowing());

		// A connected Wi-Fi network is added next, so the second press gets as far as sending.
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(2), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// the mail relay drops the connection without an answer
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		down.createContext("/", exchange -> exchange.close());
		down.start();
		try {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(down.getAddress().getPort()));
			dialog.findViewById(R.id.ok).performClick();
			// The loop waits while the toast still reads "Sending mail..", then expects the
			// failure toast.
			for (long end = System.currentTimeMillis() + 10000; "Sending mail..".equals(toast()) && System.currentTimeMillis() < end;) {
				Thread.sleep(50);
				idle(10);
			}
		} finally {
			down.stop(0);
		}
		assertEquals("Failed. Check your internet Connection.", toast());
	}

	@Test
	public void sendMailPostsTheSoapRequest() throws Exception {
		// sendMail is called directly against a local server that records the URI, the SOAPAction
		// and the body, and answers with a SendMail envelope.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[] head = new String[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			head[0] = exchange.getRequestURI().toString();
			head[1] = exchange.getRequestHeaders().getFirst("SOAPAction");
			exchange.getRequestBody().transferTo(body);
			byte[] reply = ("<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body><SendMailResponse xmlns=\"SendMail\">"
					+ "<SendMailResult>Sent</SendMailResult></SendMailResponse></v:Body></v:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			new AppBackgroundLoader().sendMail("me@example.com", "Your clock passcode is 3:20");
		} finally {
			server.stop(0);
		}
		assertEquals("http://mailservice.mail-relay.example/SENDMAIL.asmx?op=SendMail", head[0]);
		assertEquals("SendMail/SendMail", head[1]);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document xml = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.toByteArray()));
		// getFirstChild assumes the call element comes directly under Body, with no text node
		// before it.
		Element call = (Element) xml.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
		assertEquals("SendMail", call.getNamespaceURI());
		assertEquals("SendMail", call.getLocalName());
		// The "*" namespace matches the field elements by local name whatever namespace they
		// carry.
		assertEquals("me@example.com", call.getElementsByTagNameNS("*", "EmailId").item(0).getTextContent());
		assertEquals("Your clock passcode is 3:20", call.getElementsByTagNameNS("*", "Password").item(0).getTextContent());
	}

	@Test
	public void resetScreenSetsANewTimeAfterTheRightAnswer() {
		// The wrong answer "Tom" keeps the time layout hidden. "rex" is accepted against the
		// stored "Rex", so the answer check ignores case.
		prefs.edit().putString("seq_question", "Pet?").putString("seq_answer", "Rex").commit();
		TimeResetActivity reset = Robolectric.buildActivity(TimeResetActivity.class).setup().get();
		assertEquals("Pet?", ((TextView) reset.findViewById(R.id.reset_question)).getText().toString());
		((EditText) reset.findViewById(R.id.reset_answer)).setText("Tom");
		reset.findViewById(R.id.reset_answer_button).performClick();
		assertEquals(View.GONE, reset.findViewById(R.id.reset_time_layout).getVisibility());
		((EditText) reset.findViewById(R.id.reset_answer)).setText("rex");
		reset.findViewById(R.id.reset_answer_button).performClick();
		assertEquals(View.VISIBLE, reset.findViewById(R.id.reset_time_layout).getVisibility());
		// The spinner positions are the values themselves: hour 7 and minute 45. The confirmation
		// of 7:44 shows in the label and is refused with the retype toast.
		select(reset, R.id.reset_hour_spinner, 7);
		select(reset, R.id.reset_minute_spinner, 45);
		select(reset, R.id.reset_confirm_hour_spinner, 7);
		select(reset, R.id.reset_confirm_minute_spinner, 44);
		assertEquals("7:44", ((TextView) reset.findViewById(R.id.reset_confirm_label)).getText().toString());
		reset.findViewById(R.id.reset_save_button).performClick();
		assertEquals(text(R.string.toast_passcode_retype_fail), toast());
		select(reset, R.id.reset_confirm_minute_spinner, 45);
		// Once the confirmation matches, saving stores the 7:45 hash and the hour and minute, and
		// finishes the screen.
		reset.findViewById(R.id.reset_save_button).performClick();
		assertEquals(AlarmDialActivity.buildHashKey(7, 45), passcode());
		assertEquals(7, prefs.getInt("hour", -1));
		assertEquals(45, prefs.getInt("minute", -1));
		assertTrue(reset.isFinishing());
	}

	static void select(Activity activity, int spinnerId, int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		// The 100 ms idle lets posted selection callbacks run before the next step.
		idle(100);
	}

	@Test
	public void screenOffBringsBackTheLockedClock() {
		// After an unlock, TimeFirstActivity starts the clock again. The relocked clock starts
		// nothing by itself and savedHash is null, so 3:20 must be entered again.
		TimeClockActivity6 clock = clock(3, 20).get();
		tap(clock);
		setTime(clock, 90, 120);
		idle(1000);
		assertEquals(TimeMainActivity.class.getName(), started(clock));

		TimeFirstActivity first = Robolectric.buildActivity(TimeFirstActivity.class).setup().get();
		Intent again = shadowOf(first).getNextStartedActivity();
		assertEquals(TimeClockActivity6.class.getName(), again.getComponent().getClassName());
		TimeClockActivity6 relocked = Robolectric.buildActivity(TimeClockActivity6.class, again).setup().get();
		idle(1000);
		assertNull(started(relocked));
		assertNull(app.savedHash);
		tap(relocked);
		setTime(relocked, 90, 120);
		idle(1000);
		assertEquals(TimeMainActivity.class.getName(), started(relocked));
	}
}
