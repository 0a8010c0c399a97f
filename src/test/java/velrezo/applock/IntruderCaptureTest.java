/*
 * Robolectric tests check that entering the stored PIN wrongly makes the lock screen open the
 * front camera, take a photo and log it through IntruderLogStore. JpegCamera replaces the shadow's
 * picture call so that a decodable JPEG reaches the activity. setUp registers the cameras and the
 * prefs before any test builds the activity. wrongPinsUntilLogged then enters wrong PINs, fires
 * autofocus by hand and polls until the background save has set "isNew" and restored the sound.
 * The second test blocks the photo folder and checks that the entry is still logged under the
 * Wi-Fi lock's name.
 */
package velrezo.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import timer.lock.ui.IntruderLogStore;
import timer.lock.ui.R;

/** Issue 9, job 1: the intruder selfie taken at the set wrong PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IntruderCaptureTest.JpegCamera.class)
public class IntruderCaptureTest {

	/** Robolectric's camera hands over an empty picture; this one hands over a real JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Ignores the shutter and raw callbacks and calls only the jpeg one, at once and with a
		 * null camera, passing a 64x48 bitmap compressed at quality 90. The first test's
		 * BitmapFactory.decodeFile check relies on these bytes being a real image.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	SharedPreferences prefs;

	@Before
	public void setUp() {
		// Id 0 gets a default CameraInfo, whose facing field is 0, CAMERA_FACING_BACK. Id 1 is
		// marked front. The first test expects the last opened id to equal CAMERA_FACING_FRONT,
		// which is 1, so the activity must pick id 1 by its facing.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, front);
		// The lock is over this app itself, so its label is known.
		TimeMyAppLockService.currentLockedPackage = RuntimeEnvironment.getApplication().getPackageName();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit() writes at once, so the activity built later reads PIN "2580" and a try count of
		// 2. With a count of 2, only the second wrong entry should start the camera.
		prefs.edit().putString("password", "2580").putInt("tryCount", 2).commit();
	}

	/**
	 * Makes `times` wrong attempts, assuming the photo is taken on the last one. It returns every
	 * log the store holds once the save is done.
	 */
	static List<IntruderLogStore.IntruderLog> wrongPinsUntilLogged(TimeAppLockActivity lock, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			// No camera may be open before each attempt, so an early capture fails here.
			assertNull(lock.camera);
			// Four presses of k1 enter "1111", which never matches "2580".
			for (int k = 0; k < 4; k++) lock.findViewById(R.id.k1).performClick();
			// Runs the delayed main-looper tasks the lock screen posts for up to 2 seconds of fake
			// time. This covers the one-second delay before muting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		// One second after the preview starts the shutter is muted as "isMute" says, then the
		// camera focuses and shoots; the sound comes back once the photo is saved.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(lock);
		AudioManager audio = (AudioManager) lock.getSystemService(Context.AUDIO_SERVICE);
		// The expected mute state follows "isMute", which defaults to true. In the second test it
		// is false, so the stream must stay unmuted.
		assertEquals(prefs.getBoolean("isMute", true), audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		// ShadowCamera never focuses by itself. Reporting success here lets the activity go on to
		// takePicture, which JpegCamera answers.
		Camera camera = lock.camera;
		((ShadowCamera) Shadow.extract(camera)).invokeAutoFocusCallback(true, camera);
		// The photo is saved and logged off the main thread; "isNew" is set last.
		for (int i = 0; i < 100 && (!prefs.getBoolean("isNew", false) || audio.isStreamMute(AudioManager.STREAM_SYSTEM)); i++) {
			// Polls up to 100 rounds of 100 ms, about 10 seconds of real time. After each sleep it
			// idles the main looper so that callbacks posted from the save thread run. It stops
			// once "isNew" is true and the stream is unmuted.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the loop ran out, these asserts report the timeout.
		assertTrue(prefs.getBoolean("isNew", false));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		return new IntruderLogStore(lock).getLogs();
	}

	@Test
	public void wrongPinAtTheTryCountTakesAndLogsAPhoto() throws Exception {
		// setupActivity creates, starts and resumes the activity, so the keypad is laid out and
		// clickable.
		TimeAppLockActivity lock = Robolectric.setupActivity(TimeAppLockActivity.class);
		List<IntruderLogStore.IntruderLog> logs = wrongPinsUntilLogged(lock, 2);
		// CAMERA_FACING_FRONT is 1, the id registered as front in setUp.
		assertEquals(Integer.valueOf(Camera.CameraInfo.CAMERA_FACING_FRONT), Integer.valueOf(ShadowCamera.getLastOpenedCameraId()));
		// Two wrong PINs with a try count of 2 give exactly one entry.
		assertEquals(1, logs.size());
		File photo = new File(logs.get(0).path);
		// The photo must sit directly in files/selfieVault.
		assertEquals(new File(lock.getFilesDir(), "selfieVault"), photo.getParentFile());
		assertNotNull(BitmapFactory.decodeFile(photo.getPath()));
		// The name is the app's own label, because setUp set currentLockedPackage to this package.
		assertEquals(lock.getApplicationInfo().loadLabel(lock.getPackageManager()).toString(), logs.get(0).lockName);
	}

	@Test
	public void aPhotoThatCannotBeWrittenIsStillLoggedUnderItsLock() throws Exception {
		// A try count of 1 captures on the first wrong PIN. isMute false means the helper expects
		// the stream never to be muted.
		prefs.edit().putInt("tryCount", 1).putBoolean("isMute", false).commit();
		// A plain file where the selfie folder belongs makes every write fail (FileNotFound).
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "selfieVault").createNewFile();
		// With the "wifiLock" extra the entry is named "Wifi", not a package label.
		Intent wifi = new Intent(RuntimeEnvironment.getApplication(), TimeAppLockActivity.class).putExtra("wifiLock", true);
		TimeAppLockActivity lock = Robolectric.buildActivity(TimeAppLockActivity.class, wifi).setup().get();
		List<IntruderLogStore.IntruderLog> logs = wrongPinsUntilLogged(lock, 1);
		// Even though the write into the blocked folder fails, one entry is still logged.
		assertEquals(1, logs.size());
		assertEquals("Wifi", logs.get(0).lockName);
	}
}
