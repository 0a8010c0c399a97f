/*
 * Checks that the time cover screen's cover_on button starts TimeCoverTrialActivity for result,
 * and that the "isFakeCover" preference becomes true only when that trial comes back with
 * RESULT_OK. A cancelled trial leaves the preference unset. Only a left-to-right swipe across
 * okButton finishes the trial, because a plain click does not. Pressing cover_off then writes the
 * preference back to false.
 */
package timer.lock.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Issue 11, job 5: the fake cover is stored only after its practice run. */
@RunWith(RobolectricTestRunner.class)
public class FakeCoverTest {

	@Test
	public void practiceRunStoresTheCoverAndOffClearsIt() {
		TimeCoverActivity cover = Robolectric.setupActivity(TimeCoverActivity.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cover);
		cover.findViewById(R.id.cover_on).performClick();
		// Robolectric does not launch the started activity; it records the intent, and this call
		// takes that recorded request.
		ShadowActivity.IntentForResult trialIntent = shadowOf(cover).getNextStartedActivityForResult();
		assertEquals(TimeCoverTrialActivity.class.getName(), trialIntent.intent.getComponent().getClassName());

		// Leaving the practice run without the swipe stores nothing.
		shadowOf(cover).receiveResult(trialIntent.intent, Activity.RESULT_CANCELED, null);
		assertFalse(prefs.getBoolean("isFakeCover", false));
		// The trial screen is built by hand from the captured intent so that its result code can
		// be read afterwards.
		TimeCoverTrialActivity trial = Robolectric.buildActivity(TimeCoverTrialActivity.class, trialIntent.intent).setup().get();
		View ok = trial.findViewById(R.id.okButton);
		// A tap is not enough; a swipe from left to right over OK is.
		ok.performClick();
		assertFalse(trial.isFinishing());
		long t = SystemClock.uptimeMillis();
		// Both events share one timestamp and y = 5, so the only difference is x, running from 0
		// to the button's full width.
		ok.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 5, 0));
		ok.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, ok.getWidth(), 5, 0));
		assertTrue(trial.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(trial).getResultCode());

		// The trial's own result code is handed back rather than a literal, so the stored flag
		// depends on what the swipe produced.
		shadowOf(cover).receiveResult(trialIntent.intent, shadowOf(trial).getResultCode(), null);
		assertTrue(prefs.getBoolean("isFakeCover", false));
		cover.findViewById(R.id.cover_off).performClick();
		// The default here is true, so this passes only if false was actually written; a removed
		// key would read as true and fail.
		assertFalse(prefs.getBoolean("isFakeCover", true));
	}
}
