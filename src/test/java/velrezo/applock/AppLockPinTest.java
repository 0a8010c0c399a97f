/*
 * Drives TimeAppLockActivity and TimeSetAppPwdActivity under Robolectric. Before each test,
 * lockApp stores the PIN "2580" in the default shared preferences and makes "com.locked" the only
 * entry in the service's static locked list and its current package. Each test opens the screen
 * with one boolean extra, clicks keys by id through press, and runs delayed main-looper work with
 * idle. It then reads back the finishing state, the static list, broadcasts, started intents and
 * preferences. The fingerprint test registers FakeAndroidKeyStore as a JCA provider so that key
 * generation and key lookup work on the JVM.
 */
package velrezo.applock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.*;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import timer.lock.ui.R;
import timer.lock.ui.TimeResetActivity;

/** Issue 11, jobs 1 and 3: the app-lock PIN screen and setting the app PIN. */
@RunWith(RobolectricTestRunner.class)
public class AppLockPinTest {

	/**
	 * The activities under test read the PIN and the feature flags from these default preferences.
	 */
	SharedPreferences prefs;

	@Before
	public void lockApp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("password", "2580").putBoolean("isSelfie", false).commit();
		// A fresh list is assigned so each test starts with exactly one locked package, the one
		// the unlock assertions look for.
		TimeMyAppLockService.lockedPackages = new ArrayList<String>();
		TimeMyAppLockService.lockedPackages.add("com.locked");
		TimeMyAppLockService.currentLockedPackage = "com.locked";
	}

	/**
	 * Key ids for the stored PIN "2580", digit by digit; pressing all four in this order is a
	 * correct entry.
	 */
	static final int[] PIN = {R.id.k2, R.id.k5, R.id.k8, R.id.k0};

	/**
	 * performClick runs the click listeners synchronously, so assertions made right after see
	 * their effect.
	 */
	static void press(Activity a, int... ids) {
		for (int id : ids) a.findViewById(id).performClick();
	}

	/**
	 * The extra picks the kind of lock: "none" for an app lock, "wifiLock" or "btLock" for a radio
	 * lock. setup drives the activity through create, start and resume.
	 */
	static TimeAppLockActivity open(String extra) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimeAppLockActivity.class).putExtra(extra, true);
		return Robolectric.buildActivity(TimeAppLockActivity.class, intent).setup().get();
	}

	/**
	 * Runs main-looper tasks that fall due within two seconds; the tests need the post-shake reset
	 * and the delayed re-prompt to fall inside this window.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void rightPinReleasesTheApp() {
		TimeAppLockActivity lock = open("none");
		// A correct entry must finish the screen, remove the package from the static list and send
		// ACTION_UNLOCK naming the package.
		press(lock, PIN);
		assertTrue(lock.isFinishing());
		assertFalse(TimeMyAppLockService.lockedPackages.contains("com.locked"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast is checked, because earlier ones may also be in the list.
		Intent unlock = sent.get(sent.size() - 1);
		assertEquals(AppLockUtils.ACTION_UNLOCK, unlock.getAction());
		assertEquals("com.locked", unlock.getStringExtra("packName"));
	}

	@Test
	public void wrongPinShakesClearsAndKeepsTheLock() {
		TimeAppLockActivity lock = open("none");
		// The clear key takes back the last digit: 2,5,9,clear,8,1 is "2581".
		press(lock, R.id.k2, R.id.k5, R.id.k9, R.id.buttonKClear);
		// Three digits and then one clear leave two, so dot 2 is lit and dot 3 is not.
		assertTrue(lock.pinDot2.isChecked());
		assertFalse(lock.pinDot3.isChecked());
		press(lock, R.id.k8, R.id.k1);
		// The fourth digit completes "2581", which is compared and rejected: the screen stays, the
		// package stays locked and the typed PIN is emptied.
		assertFalse(lock.isFinishing());
		assertTrue(TimeMyAppLockService.lockedPackages.contains("com.locked"));
		assertEquals("", lock.enteredPin);
		// The shake feedback is an animation on the keypad plus a 300 ms vibration.
		assertNotNull(lock.keypadLayout.getAnimation());
		assertEquals(300, shadowOf(lock.vibrator).getMilliseconds());
		// Keys are dropped during the shake; after it the dots are clear and the right PIN works.
		press(lock, R.id.k2);
		assertEquals("", lock.enteredPin);
		idle();
		assertFalse(lock.pinDot1.isChecked());
		press(lock, PIN);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void fingerprintReleasesTheApp() {
		// Inserting at position 1 makes this provider the first one found under "AndroidKeyStore".
		// The finally block removes it by that name so later tests do not see it.
		Security.insertProviderAt(new FakeAndroidKeyStore(), 1);
		try {
			prefs.edit().putBoolean("isFinger", true).commit();
			FingerprintManager manager = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
			ShadowFingerprintManager fingerprint = Shadow.extract(manager);
			// Hardware present, one enrolled print, a secure keyguard and the USE_FINGERPRINT
			// permission are all set; the next test leaves out only the enrolled print.
			fingerprint.setIsHardwareDetected(true);
			fingerprint.setDefaultFingerprints(1);
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
			TimeAppLockActivity lock = open("none");
			// Completes the authentication the screen started during setup; idle then runs the
			// main-looper work that follows the callback.
			fingerprint.authenticationSucceeds();
			idle();
			assertTrue(lock.isFinishing());
			assertFalse(TimeMyAppLockService.lockedPackages.contains("com.locked"));
		} finally {
			Security.removeProvider("AndroidKeyStore");
		}
	}

	@Test
	public void fingerprintWithNoneEnrolledLeavesThePin() {
		prefs.edit().putBoolean("isFinger", true).commit();
		ShadowFingerprintManager fingerprint = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
		fingerprint.setIsHardwareDetected(true);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
		TimeAppLockActivity lock = open("none");
		// With no enrolled print the screen shows this toast and falls back to the keypad, which
		// still accepts the PIN.
		assertEquals("Register at least one fingerprint in Settings", ShadowToast.getTextOfLatestToast());
		press(lock, PIN);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void fakeCoverGivesWayToTheKeypadAfterASwipe() {
		prefs.edit().putBoolean("isFakeCover", true).commit();
		TimeAppLockActivity lock = open("none");
		View ok = lock.findViewById(R.id.okButton);
		// The cover is taken as the OK button's grandparent, so this lookup depends on the
		// layout's nesting.
		View cover = (View) ok.getParent().getParent();
		// A tap only shows the hint once; a rightward swipe over the button hides the cover.
		ok.performClick();
		// isFirstFake defaults to true here and is cleared by the first tap, which marks the hint
		// as shown.
		assertFalse(prefs.getBoolean("isFirstFake", true));
		assertEquals(View.VISIBLE, cover.getVisibility());
		long t = SystemClock.uptimeMillis();
		// A down at x 0 and an up at the button's full width, both at y 5 and at the same time,
		// form a rightward swipe across the whole button.
		ok.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 5, 0));
		ok.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, ok.getWidth(), 5, 0));
		assertEquals(View.GONE, cover.getVisibility());
		press(lock, PIN);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void resetLinkBackgroundsAndLockBackground() throws Exception {
		Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// A 40x40 JPEG is written as lock_bg.jpg in the files directory before the screen opens,
		// so the screen has a background file to load.
		FileOutputStream out = new FileOutputStream(RuntimeEnvironment.getApplication().getFilesDir() + "/lock_bg.jpg");
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		TimeAppLockActivity lock = open("none");
		ImageView bg = lock.findViewById(R.id.lockBackground);
		// Glide decodes off the main thread. The loop therefore sleeps and drains the main looper
		// up to 100 times, about 10 seconds in all, until the decoded drawable is set.
		for (int i = 0; i < 100 && !(bg.getDrawable() instanceof GlideBitmapDrawable); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Glide has decoded the file; without it the grey placeholder would stay.
		assertTrue(bg.getDrawable() instanceof GlideBitmapDrawable);

		lock.findViewById(R.id.buttonKReset).performClick();
		// The reset key must start TimeResetActivity with isFromReset set.
		Intent reset = shadowOf(lock).getNextStartedActivity();
		assertEquals(TimeResetActivity.class.getName(), reset.getComponent().getClassName());
		assertTrue(reset.getBooleanExtra("isFromReset", false));

		lock.findViewById(R.id.infoView).performClick();
		// The info view starts the backgrounds picker for a result, with request code 999 and
		// fromLock set.
		ShadowActivity.IntentForResult pick = shadowOf(lock).getNextStartedActivityForResult();
		assertEquals(TimeBackGroundsActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(999, pick.requestCode);
		assertTrue(pick.intent.getBooleanExtra("fromLock", false));
	}

	@Test
	public void wifiAndBluetoothLocksTurnTheRadioOn() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		// Both radios start off and both disabled flags are set. The wifi lock screen must then
		// turn on only wifi and clear only wifiDisabled, as the combined check shows.
		wifi.setWifiEnabled(false);
		BluetoothAdapter.getDefaultAdapter().disable();
		prefs.edit().putBoolean("wifiDisabled", true).putBoolean("btDisabled", true).commit();
		TimeAppLockActivity lock = open("wifiLock");
		press(lock, PIN);
		assertTrue(lock.isFinishing() && wifi.isWifiEnabled() && !BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(prefs.getBoolean("wifiDisabled", true));
		// A second screen, opened for the bluetooth lock, then turns bluetooth on and clears
		// btDisabled.
		lock = open("btLock");
		press(lock, PIN);
		assertTrue(lock.isFinishing() && BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(prefs.getBoolean("btDisabled", true));
		// A radio lock has no package to release.
		assertTrue(TimeMyAppLockService.lockedPackages.contains("com.locked"));
	}

	@Test
	public void setAppPinConfirmsAndAsksAgainOnMismatch() {
		// setupActivity creates and resumes the screen. After the first four digits the prompt
		// changes to ask for confirmation.
		TimeSetAppPwdActivity set = Robolectric.setupActivity(TimeSetAppPwdActivity.class);
		press(set, R.id.button_one, R.id.button_two, R.id.button_three, R.id.button_four);
		assertEquals("Confirm Passcode", set.messageText.getText().toString());
		press(set, R.id.button_one, R.id.button_two, R.id.button_three, R.id.button_five);
		// A mismatch shows "Wrong Match", keeps the screen open and leaves the old PIN "2580"
		// stored.
		assertEquals("Wrong Match", set.messageText.getText().toString());
		assertFalse(set.isFinishing());
		assertEquals("2580", prefs.getString("password", null));
		// After the delay a single four-digit entry finishes the screen, so the first entry was
		// kept and only the confirmation is asked again.
		idle();
		press(set, R.id.button_one, R.id.button_two, R.id.button_three, R.id.button_four);
		assertTrue(set.isFinishing());
		// The new PIN is saved, and it is also returned to the caller with RESULT_OK as the "pass"
		// extra.
		assertEquals("1234", prefs.getString("password", null));
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		assertEquals("1234", shadowOf(set).getResultIntent().getStringExtra("pass"));
	}

	/** A JCA stand-in for the platform's "AndroidKeyStore", which the JVM lacks. */
	public static class FakeAndroidKeyStore extends Provider {
		/**
		 * Static, so the key made by Generator is the one Store hands back. It stays null until a
		 * key is generated, and engineContainsAlias reports an entry only after that.
		 */
		static SecretKey key;

		public FakeAndroidKeyStore() {
			// The JCA looks up these class names and creates the classes by reflection, so Store
			// and Generator must be public static classes with no-arg constructors.
			super("AndroidKeyStore", "1.0", "test");
			put("KeyStore.AndroidKeyStore", Store.class.getName());
			put("KeyGenerator.AES", Generator.class.getName());
		}

		/**
		 * Ignores every init argument; each engineGenerateKey call makes a new 16-byte AES key and
		 * keeps it in the shared static field.
		 */
		public static class Generator extends KeyGeneratorSpi {
			protected void engineInit(SecureRandom r) {}
			protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) {}
			protected void engineInit(int size, SecureRandom r) {}
			protected SecretKey engineGenerateKey() { return key = new SecretKeySpec(new byte[16], "AES"); }
		}

		/**
		 * Acts as a one-entry store: every alias maps to the same static key, engineSize is 1,
		 * load and store do nothing, and certificate queries return null.
		 */
		public static class Store extends KeyStoreSpi {
			public Key engineGetKey(String a, char[] p) { return key; }
			public Certificate[] engineGetCertificateChain(String a) { return null; }
			public Certificate engineGetCertificate(String a) { return null; }
			public Date engineGetCreationDate(String a) { return null; }
			public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {}
			public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {}
			public void engineSetCertificateEntry(String a, Certificate c) {}
			public void engineDeleteEntry(String a) {}
			public Enumeration<String> engineAliases() { return null; }
			public boolean engineContainsAlias(String a) { return key != null; }
			public int engineSize() { return 1; }
			public boolean engineIsKeyEntry(String a) { return true; }
			public boolean engineIsCertificateEntry(String a) { return false; }
			public String engineGetCertificateAlias(Certificate c) { return null; }
			public void engineStore(OutputStream s, char[] p) {}
			public void engineLoad(InputStream s, char[] p) {}
		}
	}
}
