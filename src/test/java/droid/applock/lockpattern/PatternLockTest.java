/*
 * Tests the pattern lock screen and PatternUtils in Robolectric by sending touch events to the
 * pattern grid. The helpers open TimeLockPatternActivity from an intent that carries the action,
 * the package name "com.locked" and the stealth flag. They map dot indexes 0 to 8, row by row over
 * a 3x3 grid, to touch points. Creation tests read the saved hash under "pattern" in the default
 * shared preferences. Compare tests write that key with PatternUtils.hash before opening and set
 * the lock service's static fields, so that a release shows up there.
 */
package droid.applock.lockpattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timer.lock.ui.R;
import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeMyAppLockService;

/** Issue 11, job 2: the pattern lock screen and PatternUtils. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

	/**
	 * Turns dot indexes into PatternCell values through fromIndex, keeping their order, so an
	 * expected hash is built from the same cell list a drawing produces.
	 */
	static List<TimeLockPatternView.PatternCell> cells(int... index) {
		List<TimeLockPatternView.PatternCell> list = new ArrayList<TimeLockPatternView.PatternCell>();
		for (int i : index) list.add(TimeLockPatternView.PatternCell.fromIndex(i));
		return list;
	}

	// Drags a finger through the centres of the given dots and lifts it.
	static void draw(View view, int... index) {
		// All events in one drag share a single timestamp; the test varies only the positions.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < index.length; i++) {
			// Dot i is in column i % 3 and row i / 3, and the centre of column c lies at (2c + 1)
			// / 6 of the width. For example, dot 5 is column 2, row 1, so it is touched at x = 5/6
			// of the width and y = 3/6 of the height.
			float x = view.getWidth() * (index[i] % 3 * 2 + 1) / 6f, y = view.getHeight() * (index[i] / 3 * 2 + 1) / 6f;
			// The first dot gets a DOWN and the later dots get MOVEs, and an UP at the last dot's
			// point ends the gesture; a one-dot list therefore sends DOWN followed by UP.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == index.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	/**
	 * setup() takes the activity through create, start and resume to visible, so the grid has a
	 * size before draw and linesDrawn compute points from getWidth and getHeight.
	 */
	static TimeLockPatternActivity open(String action, boolean stealth) {
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), TimeLockPatternActivity.class)
				.putExtra("packName", "com.locked").putExtra("isFromLock", true).putExtra("isStealthMode", stealth);
		return Robolectric.buildActivity(TimeLockPatternActivity.class, intent).setup().get();
	}

	@Test
	public void createDrawConfirmStoresTheHash() {
		// The drawings run as follows: three dots leave firstPattern null; 0,1,2,5 is kept as the
		// first drawing; 0,4,8,7 differs from it, so firstPattern is null again and the activity
		// keeps running; two equal drawings of 0,1,2,5 then finish with RESULT_OK.
		TimeLockPatternActivity create = open(TimeLockPatternActivity.createPatternAction, false);
		View grid = create.findViewById(R.id.patternView);
		// Fewer than four dots are refused; a different second drawing starts over.
		draw(grid, 0, 1, 2);
		assertNull(create.firstPattern);
		draw(grid, 0, 1, 2, 5);
		draw(grid, 0, 4, 8, 7);
		assertFalse(create.isFinishing());
		assertNull(create.firstPattern);
		draw(grid, 0, 1, 2, 5);
		draw(grid, 0, 1, 2, 5);
		assertTrue(create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(create);
		// The preference holds the hash of the cell list, not the cells themselves.
		assertEquals(PatternUtils.hash(cells(0, 1, 2, 5)), prefs.getString("pattern", null));
	}

	@Test
	public void compareRefusesAWrongPatternAndReleasesOnTheRightOne() {
		// commit() writes the preference synchronously, so the stored hash is in place before the
		// activity reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pattern", PatternUtils.hash(cells(6, 4, 2, 5))).putBoolean("isSelfie", false).commit();
		// The static list and the current package name the same package as the intent's packName,
		// so the test can see that a correct drawing removes it.
		TimeMyAppLockService.lockedPackages = new ArrayList<String>(Arrays.asList("com.locked"));
		TimeMyAppLockService.currentLockedPackage = "com.locked";
		TimeLockPatternActivity lock = open(TimeLockPatternActivity.comparePatternAction, true);
		View grid = lock.findViewById(R.id.patternView);
		// 6,4,2,1 matches the stored 6,4,2,5 for three dots but ends elsewhere, so the drawing is
		// refused, the message reads "Wrong pattern" and the package stays in the list.
		draw(grid, 6, 4, 2, 1);
		assertFalse(lock.isFinishing());
		assertEquals("Wrong pattern", lock.messageText.getText().toString());
		assertTrue(TimeMyAppLockService.lockedPackages.contains("com.locked"));
		// A drag from 6 straight to 2 takes the middle dot 4 on its way.
		draw(grid, 6, 2, 5);
		// The checks that follow run after the main looper has moved two seconds forward, which
		// runs any delayed work posted by the correct drawing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(lock.isFinishing());
		assertFalse(TimeMyAppLockService.lockedPackages.contains("com.locked"));
		// The most recent broadcast the application sent must carry the unlock action.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(AppLockUtils.ACTION_UNLOCK, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void aWrongPatternAtTheTryCountMutesTheShutterOnlyWhenMuteIsOn() {
		// The test runs the same wrong drawing twice, first with isMute off and then on. After a
		// two-second idle, the mute state of the system stream must match the flag. Stealth is off
		// in both runs.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
		for (boolean mute : new boolean[] {false, true}) {
			prefs.edit().putString("pattern", PatternUtils.hash(cells(6, 4, 2, 5))).putBoolean("isMute", mute).commit();
			TimeLockPatternActivity lock = open(TimeLockPatternActivity.comparePatternAction, false);
			draw(lock.findViewById(R.id.patternView), 6, 4, 2, 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// The off case runs first, so within this test the unmuted state is checked before
			// anything has muted the stream.
			assertEquals(mute, audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		}
	}

	@Test
	public void stealthModeHidesTheDrawnLine() {
		// In create mode the drag line is drawn even with stealth on; in compare mode with stealth
		// on, no line is drawn.
		assertTrue(linesDrawn(open(TimeLockPatternActivity.createPatternAction, true)) > 0);
		assertEquals(0, linesDrawn(open(TimeLockPatternActivity.comparePatternAction, true)));
	}

	// Drags from the top left dot over the top middle one, then counts the lines the grid draws.
	static int linesDrawn(TimeLockPatternActivity activity) {
		View grid = activity.findViewById(R.id.patternView);
		long t = SystemClock.uptimeMillis();
		// DOWN at the top-left dot centre (1/6, 1/6), then MOVE to the top-middle centre (1/2,
		// 1/6) with no UP, so the grid is drawn while the pattern is still in progress.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grid.getWidth() / 6f, grid.getHeight() / 6f, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, grid.getWidth() / 2f, grid.getHeight() / 6f, 0));
		final int[] lines = {0};
		// The anonymous Canvas counts drawLine calls instead of reading pixels. Other drawing
		// still goes to the bitmap, and lines made by other Canvas methods are not counted.
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				lines[0]++;
			}
		});
		return lines[0];
	}

	@Test
	public void encodeDecodeAndHash() throws Exception {
		List<TimeLockPatternView.PatternCell> pattern = cells(0, 4, 8, 5);
		String encoded = PatternUtils.encode(pattern);
		// encode writes each cell index as a single character, so the UTF-8 bytes of the result
		// are the indexes 0, 4, 8, 5 themselves.
		assertArrayEquals(new byte[]{0, 4, 8, 5}, encoded.getBytes("UTF-8"));
		assertEquals(pattern, PatternUtils.decode(encoded));
		// A null pattern encodes to the empty string.
		assertEquals("", PatternUtils.encode(null));
		// SHA-1 of the encoded bytes, 40 lower-case hex digits with leading zeros kept.
		java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
		// BigInteger with signum 1 reads the digest as unsigned, and %040x pads it to 40 digits,
		// so a digest that starts with a zero byte still compares equal.
		assertEquals(String.format("%040x", new java.math.BigInteger(1, sha1.digest(new byte[]{0, 4, 8, 5}))),
				PatternUtils.hash(pattern));
		// The same dots in reverse order hash differently, so the order of the dots is part of the
		// hash.
		assertNotEquals(PatternUtils.hash(pattern), PatternUtils.hash(cells(5, 8, 4, 0)));
		// A generated pattern has the asked number of distinct dots.
		for (int size = 1; size <= 9; size++)
			assertEquals(size, new java.util.HashSet<Object>(PatternUtils.generate(size)).size());
	}
}
