package timer.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensTheClockShowingTheTime() {
		// A stored passcode keeps the clock on the current time instead of the first-run setup.
		TimeLockApplication app = (TimeLockApplication) RuntimeEnvironment.getApplication();
		AlarmDialActivity.savePasscode(app, AlarmDialActivity.buildHashKey(3, 15));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstTime", false).commit();
		TimeSplashScreenActivity splash = Robolectric.buildActivity(TimeSplashScreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent first = shadowOf(splash).getNextStartedActivity();
		assertEquals(TimeFirstActivity.class.getName(), first.getComponent().getClassName());

		TimeFirstActivity firstActivity = Robolectric.buildActivity(TimeFirstActivity.class, first).setup().get();
		Intent clock = shadowOf(firstActivity).getNextStartedActivity();
		assertEquals(TimeClockActivity6.class.getName(), clock.getComponent().getClassName());

		Calendar now = Calendar.getInstance();
		TimeClockActivity6 activity = Robolectric.buildActivity(TimeClockActivity6.class, clock).setup().get();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		assertSame(activity.getDigitDrawables()[hour / 10], ((ImageView) activity.findViewById(R.id.hour_tens_digit)).getDrawable());
		assertSame(activity.getDigitDrawables()[hour % 10], ((ImageView) activity.findViewById(R.id.hour_ones_digit)).getDrawable());
		assertSame(activity.getDigitDrawables()[minute / 10], ((ImageView) activity.findViewById(R.id.minute_tens_digit)).getDrawable());
		assertSame(activity.getDigitDrawables()[minute % 10], ((ImageView) activity.findViewById(R.id.minute_ones_digit)).getDrawable());
	}
}
