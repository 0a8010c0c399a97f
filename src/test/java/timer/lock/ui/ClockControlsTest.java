/*
 * Tests the clock screen's alarm hand, its privacy link and its feedback link. clock() stores the
 * passcode 3:20 and clears the first-run flag before building TimeClockActivity6, so the activity
 * opens on the dial. Alarm requests are taken from the app's queue of started services and handed
 * to AlarmService by hand. The alarm the service schedules is then fired through
 * ShadowAlarmManager to reach the notification.
 */
package timer.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;

import droid.projectstar.timelock.android.alarm.AlarmService;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClockControlsTest {
	final TimeLockApplication app = (TimeLockApplication) RuntimeEnvironment.getApplication();

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Saves the hash for 3:20 and isFirstTime false before building, then idles 500 ms so work the
	 * activity posts at start has run.
	 */
	ActivityController<TimeClockActivity6> clock() {
		AlarmDialActivity.savePasscode(app, AlarmDialActivity.buildHashKey(3, 20));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstTime", false).commit();
		ActivityController<TimeClockActivity6> controller = Robolectric.buildActivity(TimeClockActivity6.class).setup();
		idle(500);
		return controller;
	}

	/** The last request the clock sent to AlarmService. */
	Intent lastAlarmRequest() {
		// Drains the whole queue, checks that every started service is AlarmService and returns
		// the last request, or null if there was none. Because the queue is emptied, the next call
		// sees only newer requests.
		Intent last = null;
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
			assertEquals(AlarmService.class.getName(), next.getComponent().getClassName());
			last = next;
		}
		return last;
	}

	/** Hands the request to the service and lets its worker thread act on it. */
	void runService(Intent request) {
		// The service is created and then given the request through onStartCommand. Every looper
		// except the main one is then idled so that work posted to the service's own thread runs.
		AlarmService service = Robolectric.buildService(AlarmService.class, request).create().get();
		service.onStartCommand(request, 0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
	}

	@Test
	public void alarmHandSetsTheAlarmAndTheReceiverPostsTheNotification() {
		ActivityController<TimeClockActivity6> controller = clock();
		TimeClockActivity6 clock = controller.get();
		assertEquals(View.GONE, clock.findViewById(R.id.minute_hand_pin).getVisibility());
		clock.findViewById(R.id.alarm_toggle).performClick();
		idle(500);
		// a shown hand is drawn through its rotation (INVISIBLE with an animation), a hidden one is GONE
		assertEquals(View.INVISIBLE, clock.findViewById(R.id.minute_hand_pin).getVisibility());
		assertNotNull(clock.findViewById(R.id.minute_hand_pin).getAnimation());
		// The alarm hand moves 30 degrees per hour, so 222 / 30 = 7.4 hours, which is 7:24.
		// Calendar.HOUR is on a 12-hour scale, so the check holds in either half of the day.
		ClockPasscodeTest.drag(clock, 0, 222); // the alarm hand from 0:00 to 7:24
		Intent create = lastAlarmRequest();
		assertEquals("CREATE", create.getAction());
		long when = create.getLongExtra("notificationDate", 0);
		Calendar alarmTime = Calendar.getInstance();
		alarmTime.setTimeInMillis(when);
		assertEquals(7, alarmTime.get(Calendar.HOUR));
		assertEquals(24, alarmTime.get(Calendar.MINUTE));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		runService(create);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The scheduled trigger time equals the notificationDate extra of the CREATE request.
		assertEquals(when, alarm.triggerAtTime);
		alarms.fireAlarm(alarm);
		idle(100);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(0);
		// The icon and the sound are compared by resource id. The text is alarm_message formatted
		// with the alarm time in the device's time format.
		assertEquals(0x7f0200db, notification.getSmallIcon().getResId());
		assertEquals("android.resource://timer.lock.ui/" + 0x7f060000, notification.sound.toString());
		assertEquals(app.getString(R.string.alarm_message, DateFormat.getTimeFormat(app).format(new Date(when))),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// After pause the alarm preferences hold alarmState true and alarmCurrentValue 37, which
		// is the 222 degrees of the drag at 6 degrees per unit.
		controller.pause();
		assertTrue(app.getSharedPreferences("alarm", 0).getBoolean("alarmState", false));
		assertEquals(37f, app.getSharedPreferences("alarm", 0).getFloat("alarmCurrentValue", 0), 0f);
		controller.resume();
		idle(500);
		// Switching the alarm off sends CANCEL and removes the posted notification. Running that
		// request leaves no alarm scheduled.
		clock.findViewById(R.id.alarm_toggle).performClick();
		idle(500);
		Intent cancel = lastAlarmRequest();
		assertEquals("CANCEL", cancel.getAction());
		assertEquals(0, shadowOf(notifications).size());
		runService(cancel);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void nextAlarmIsTheHandsTimeLaterTodayOrElseTomorrow() throws Exception {
		// The default zone is saved here and restored in finally, because each case replaces it.
		TimeZone zone = TimeZone.getDefault();
		try {
			assertNextAlarm(18, 35, 19, 0); // at 18:xx the hand at seven means 19:00 today
			assertNextAlarm(18, 25, 5, 1); // the hand at five: 05:00 and 17:00 are gone, so 05:00 tomorrow
			assertNextAlarm(4, 35, 7, 0); // at 04:xx the hand at seven means 07:00 today
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** In a zone where it is now localHour:xx, the alarm hand at handMinutes sets hour:00, days ahead. */
	void assertNextAlarm(int localHour, int handMinutes, int hour, int days) {
		// The offset gives the local time the wanted hour. For example, at UTC 10:xx with
		// localHour 18, (18 - 10 + 24) % 24 = 8 hours ahead of UTC.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone(((localHour - utcHour + 24) % 24) * 3600000, "test"));
		// The alarm preferences are cleared so a hand saved by the previous case does not carry
		// over; the drag starts at 0 degrees.
		app.getSharedPreferences("alarm", 0).edit().clear().commit();
		TimeClockActivity6 clock = clock().get();
		clock.findViewById(R.id.alarm_toggle).performClick();
		idle(500);
		// handMinutes * 6 gives the drag angle: 35 gives 210 degrees (seven o'clock) and 25 gives
		// 150 degrees (five o'clock).
		ClockPasscodeTest.drag(clock, 0, handMinutes * 6);
		Calendar expected = Calendar.getInstance();
		expected.set(Calendar.HOUR_OF_DAY, hour);
		expected.set(Calendar.MINUTE, 0);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		// The expected time is built in the replaced default zone, with days adding one day for
		// the next-day case.
		expected.add(Calendar.DAY_OF_MONTH, days);
		assertEquals(expected.getTimeInMillis(), lastAlarmRequest().getLongExtra("notificationDate", 0));
	}

	@Test
	public void privacyLinkShowsThePolicyOnlineAndTheBundledCopyOffline() throws Exception {
		// Online, the policy screen loads its web page and its back button finishes it. With no
		// active network it loads the bundled asset and shows a toast.
		TimeClockActivity6 clock = clock().get();
		clock.findViewById(R.id.privacy_tv).performClick();
		Intent policy = shadowOf(clock).getNextStartedActivity();
		assertEquals(TimePrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
		TimePrivacyPolicyActivity online = Robolectric.buildActivity(TimePrivacyPolicyActivity.class, policy).setup().get();
		assertEquals("http://policy-host.example/Privacy_Policy.html", shadowOf(online.webView).getLastLoadedUrl());
		online.findViewById(R.id.back_btn).performClick();
		assertTrue(online.isFinishing());

		// A null active network info makes the second policy screen behave as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TimePrivacyPolicyActivity offline = Robolectric.buildActivity(TimePrivacyPolicyActivity.class, policy).setup().get();
		assertEquals("file:///android_asset/Privacypolicy.html", shadowOf(offline.webView).getLastLoadedUrl());
		assertEquals("Please connect to internet! ", ShadowToast.getTextOfLatestToast());
		// read() returns -1 on an empty stream, so a positive result shows that the bundled file
		// exists and has content.
		assertTrue(app.getAssets().open("Privacypolicy.html").read() > 0);
	}

	@Test
	public void feedbackOpensTheMailComposer() {
		TimeClockActivity6 clock = clock().get();
		clock.findViewById(R.id.feedback_tv).performClick();
		// The feedback link starts a chooser that wraps a SENDTO intent to "mailto:" with the
		// feedback subject.
		Intent chooser = shadowOf(clock).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(mail);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals(app.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
