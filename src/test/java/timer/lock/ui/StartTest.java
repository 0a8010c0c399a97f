/*
 * Checks the launch path from the splash screen to the clock face. A passcode and a cleared
 * first-run flag are stored first, and the splash screen is given three seconds of looper time.
 * The intent each screen starts builds the next one. The four digit images on the clock are then
 * mapped back to digits and compared with the current time.
 */
package timer.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;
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
		// The splash screen hands over after a delay that fits within three seconds of looper
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent first = shadowOf(splash).getNextStartedActivity();
		assertEquals(TimeFirstActivity.class.getName(), first.getComponent().getClassName());

		TimeFirstActivity firstActivity = Robolectric.buildActivity(TimeFirstActivity.class, first).setup().get();
		// The first screen starts the clock directly when a passcode is stored.
		Intent clock = shadowOf(firstActivity).getNextStartedActivity();
		assertEquals(TimeClockActivity6.class.getName(), clock.getComponent().getClassName());

		// %tH%<tM prints hour and minute as four digits, the < reusing the same Calendar; before
		// and after bracket the clock's start.
		String before = String.format("%tH%<tM", Calendar.getInstance());
		TimeClockActivity6 activity = Robolectric.buildActivity(TimeClockActivity6.class, clock).setup().get();
		String after = String.format("%tH%<tM", Calendar.getInstance());
		String shown = "";
		for (int id : new int[] { R.id.hour_tens_digit, R.id.hour_ones_digit, R.id.minute_tens_digit, R.id.minute_ones_digit }) {
			// A digit image's index in the drawable array is its digit, so 09:05 yields 0, 9, 0, 5
			// and the string 0905.
			shown += Arrays.asList(activity.getDigitDrawables()).indexOf(((ImageView) activity.findViewById(id)).getDrawable());
		}
		// The minute may turn while the clock starts.
		assertTrue(shown, shown.equals(before) || shown.equals(after));
	}
}
