/*
 * Shows a four-digit PIN keypad in front of a locked app, or in front of turning Wi-Fi or
 * Bluetooth back on, and can also accept a fingerprint through a cipher whose AndroidKeyStore key
 * needs user authentication. Each key press goes through KeypadClickListener, which appends a
 * digit, redraws the dots with updateDots and calls checkPin. A match re-enables the radio, or
 * removes the package from a lock service's static set, and then finishes. A miss shakes the
 * keypad and counts a failure; when failures reach the configured try count, takeSelfie opens a
 * camera, and the autofocus, picture and PhotoSaveTask callbacks save a rotated, downscaled JPEG
 * to the intruder log. Settings come from the default SharedPreferences in onCreate, and the
 * locked package is read from static fields of the two lock services.
 */
package velrezo.applock;

import timer.lock.ui.R;
import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import timer.lock.ui.FingerprintHelper;
import timer.lock.ui.IntruderLogStore;
import timer.lock.ui.TimeResetActivity;

@TargetApi(Build.VERSION_CODES.M)
public class TimeAppLockActivity extends Activity {

	/**
	 * Used as the PIN when the "password" preference has never been written (see onCreate).
	 */
	final String DEFAULT_PIN = "176";
	/**
	 * True while the wrong-PIN shake animation runs. KeypadClickListener ignores every press until
	 * AnimationEndListener clears it.
	 */
	private boolean shaking;

	String enteredPin = "";
	/**
	 * Holds one string per digit, in step with enteredPin. It is cleared on a wrong PIN and loses
	 * its last entry on Clear.
	 */
	ArrayList enteredKeys = new ArrayList();
	SharedPreferences prefs;
	String password;
	/**
	 * Chooses which service's static current package names the locked app:
	 * WindowChangeDetectingService when true, TimeMyAppLockService otherwise.
	 */
	boolean fromAccess;
	ToggleButton pinDot1, pinDot2, pinDot3, pinDot4;
	LinearLayout keypadLayout;
	boolean soundLoaded, soundEnabled, vibrateOnKey;
	Vibrator vibrator;
	Animation shakeAnimation;
	Camera camera;
	boolean muted;
	/**
	 * Read from "tryCount" with a default of 1. takeSelfie compares it with failCount for
	 * equality, so a capture happens at most once per activity instance.
	 */
	int maxTries;
	SharedPreferences.Editor editor;
	boolean wifiLock;
	boolean btLock;
	int soundId;
	/**
	 * Fraction of the music stream's maximum, used for both channels of the key click. For
	 * example, volume 5 of 15 gives about 0.33.
	 */
	float volume;
	/**
	 * Stream of the last key click, stopped in onDestroy.
	 */
	int streamId;
	SoundPool soundPool;
	String selfieDir;
	/**
	 * Angle in degrees passed to rotateBitmap when a captured photo is saved; it is computed in
	 * takeSelfie.
	 */
	int cameraRotation;
	SelfiePreview selfieView;
	RelativeLayout rootLayout;
	View.OnClickListener digitClickListener = new KeypadClickListener();
	View.OnClickListener resetClickListener = new ResetClickListener();
	Camera.AutoFocusCallback autoFocusCallback = new AutoFocusPhotoTaker();
	Camera.ShutterCallback shutterCallback = new NoOpShutterCallback();
	Camera.PictureCallback pictureCallback = new PictureSaveCallback();
	AdView adView;

	private FingerprintManager fingerprintManager;
	private KeyguardManager keyguardManager;
	FingerprintHelper fingerprintAuth;
	private Cipher cipher;
	private FingerprintManager.CryptoObject cryptoObject;
	private KeyStore keyStore;
	private KeyGenerator keyGenerator;

	/**
	 * Returns a new bitmap drawn through a rotation matrix with filtering on. Callers keep the
	 * source bitmap.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The circle is centred at the bottom middle and shrinks from the larger side to zero. For a
	 * 1080x1920 view it starts at (540, 1920) with radius 1920. The view is made visible first so
	 * the animation is drawn.
	 */
	final void revealView(final View view) {

		Animator anim = ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight(),
				Math.max(view.getWidth(), view.getHeight()), 0);
		anim.setInterpolator(new OvershootInterpolator());
		anim.setDuration(500);
		view.setVisibility(View.VISIBLE);
		anim.start();
		anim.addListener(new LockAnimationListener(this));
	}

	/**
	 * Acts only once exactly four digits are entered; shorter input just gives the optional key
	 * vibration.
	 */
	private void checkPin() {

		if (vibrateOnKey) vibrator.vibrate(40);
		if (enteredPin.length() == 4) {

			if (enteredPin.equals(password)) {

				// For a radio lock, the preference flag is cleared before the radio is enabled.
				// Any failure shows a toast and still falls through to finishing below.
				try {
					if (wifiLock) {

						editor.putBoolean("wifiDisabled", false);
						editor.commit();
						WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
						wifiManager.setWifiEnabled(true);
					} else if (btLock) {

						editor.putBoolean("btDisabled", false);
						editor.commit();
						BluetoothAdapter.getDefaultAdapter().enable();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							"not able to start " + (wifiLock ? "WiFi" : "Bluetooth"),
							Toast.LENGTH_SHORT)
							.show();
				}

				// A radio lock finishes here and never touches the package lock sets.
				if (wifiLock || btLock) {

					finish();
					overridePendingTransition(0, R.anim.fadeout);
					return;
				}

				if (fromAccess) {

					// Removes the current package from the accessibility service's locked set
					// before closing.
					WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.currentPackage);
					finish();
					overridePendingTransition(0, R.anim.fadeout);
				} else {

					// Both statics must be non-null. Otherwise the activity stays open even though
					// the PIN matched.
					if (TimeMyAppLockService.currentLockedPackage != null
							&& TimeMyAppLockService.lockedPackages != null) {

						TimeMyAppLockService.lockedPackages.remove(TimeMyAppLockService.currentLockedPackage);
						// Tells listeners which package was unlocked, using the "packName" extra.
						sendBroadcast(new Intent(AppLockUtils.ACTION_UNLOCK).putExtra("packName", TimeMyAppLockService.currentLockedPackage));
						finish();
						overridePendingTransition(0, R.anim.fadeout);
					}
				}
			} else {

				// On a wrong PIN, input is reset and blocked until the shake ends. The dots still
				// show four until AnimationEndListener redraws them, and takeSelfie counts this
				// failure.
				enteredPin = "";
				shaking = true;
				enteredKeys.clear();
				keypadLayout.startAnimation(shakeAnimation);
				vibrator.vibrate(300);
				takeSelfie();
			}
		}
	}

	/**
	 * Does the same radio restore as checkPin, then hands the rest of the unlock to
	 * LockRetryRunnable through rootLayout's message queue on the UI thread.
	 */
	final void onFingerprintAuthenticated() {

		try {
			if (wifiLock) {

				editor.putBoolean("wifiDisabled", false);
				editor.commit();
				WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
				wifiManager.setWifiEnabled(true);
			} else if (btLock) {

				editor.putBoolean("btDisabled", false);
				editor.commit();
				BluetoothAdapter.getDefaultAdapter().enable();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"not able to start " + (wifiLock ? "WiFi" : "Bluetooth"),
					Toast.LENGTH_SHORT)
					.show();
		}

		rootLayout.post(new LockRetryRunnable(this));
	}

	/**
	 * Checks the first n dots for an input of length n. Lengths above 4 match no case and leave
	 * the dots as they are.
	 */
	void updateDots() {

		switch (enteredPin.length()) {
			case 0:
				pinDot1.setChecked(false);
				pinDot2.setChecked(false);
				pinDot3.setChecked(false);
				pinDot4.setChecked(false);
				break;
			case 1:
				pinDot1.setChecked(true);
				pinDot2.setChecked(false);
				pinDot3.setChecked(false);
				pinDot4.setChecked(false);
				break;
			case 2:
				pinDot1.setChecked(true);
				pinDot2.setChecked(true);
				pinDot3.setChecked(false);
				pinDot4.setChecked(false);
				break;
			case 3:
				pinDot1.setChecked(true);
				pinDot2.setChecked(true);
				pinDot3.setChecked(true);
				pinDot4.setChecked(false);
				break;
			case 4:
				pinDot1.setChecked(true);
				pinDot2.setChecked(true);
				pinDot3.setChecked(true);
				pinDot4.setChecked(true);
				break;
		}
	}

	/**
	 * Builder path for API 21 and later, with up to six sound streams at once.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void createSoundPool() {

		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();

		soundPool = new SoundPool.Builder()
				.setAudioAttributes(audioAttributes)
				.setMaxStreams(6)
				.build();
	}

	/**
	 * Pre-Lollipop constructor: ten streams on the music stream, with sample-rate quality 0.
	 */
	protected void createLegacySoundPool() {

		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	}

	/**
	 * Generates an AES key under the alias "example_key" for CBC with PKCS7 padding and user
	 * authentication required. This is why onCreate first checks for a secure keyguard and
	 * enrolled fingerprints. If the key generator or its setup fails, a RuntimeException is
	 * thrown.
	 */
	protected void createKey() {

		try {

			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new RuntimeException("Failed to get KeyGenerator instance", e);
		}

		try {

			// An AndroidKeyStore instance must be loaded, with a null parameter, before it is
			// used.
			keyStore.load(null);

			keyGenerator.init(new

					KeyGenParameterSpec.Builder("example_key",
					KeyProperties.PURPOSE_ENCRYPT |
							KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(
							KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());

			keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
				| CertificateException | IOException exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * Returns true only when the "example_key" key loads and the cipher accepts it for encryption.
	 * Any exception there shows a toast and returns false, so onCreate skips fingerprint
	 * listening. A missing AES/CBC/PKCS7 transformation throws instead of returning.
	 */
	public boolean initCipher() {

		boolean success;
		try {

			cipher = Cipher.getInstance(
					KeyProperties.KEY_ALGORITHM_AES + "/"
							+ KeyProperties.BLOCK_MODE_CBC + "/"
							+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
			success = true;
		} catch (NoSuchAlgorithmException |
				NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get Cipher", e);
		}

		try {
			keyStore.load(null);
			// The key was generated with a null password, so it is read back with null.
			SecretKey key = (SecretKey) keyStore.getKey("example_key", null);

			cipher.init(Cipher.ENCRYPT_MODE, key);
			success = true;
		} catch (Exception ex) {

			Toast.makeText(getApplicationContext(), "Failed to init Cipher", Toast.LENGTH_SHORT).show();
			success = false;
		}

		return success;
	}

	/**
	 * Counts every wrong PIN. The capture runs only when the count equals maxTries and "isSelfie"
	 * (default true) holds: with maxTries 3, the third miss captures and the fourth does not. This
	 * equality also keeps the ViewStub from being inflated twice.
	 */
	public void takeSelfie() {

		failCount++;
		if (failCount == maxTries && prefs.getBoolean("isSelfie", true)) {

			try {
				FrameLayout selfieLayout = (FrameLayout) findViewById(R.id.selfieLayout);
				SurfaceView surfaceView = (SurfaceView) ((ViewStub) findViewById(R.id.selfieViewStub)).inflate().findViewById(R.id.selfieSurfaceView);
				selfieView = new SelfiePreview(this, surfaceView);
				selfieLayout.addView(selfieView);
				selfieView.setKeepScreenOn(true);
				if (camera == null) {

					// The facing constant is passed as the camera id: the back-facing value when
					// there is fewer than two cameras, the front-facing value otherwise.
					int cameraId = Camera.getNumberOfCameras() < 2 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
					camera = Camera.open(cameraId);
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(cameraId, info);
					// Sensor orientation minus the configuration orientation, wrapped into 0..359,
					// plus one. A 270-degree sensor with orientation 1 gives (270 - 1 + 360) % 360
					// = 269, then 270.
					cameraRotation = (info.orientation - getResources().getConfiguration().orientation + 360) % 360;
					cameraRotation += 1;
					camera.startPreview();
					camera.setErrorCallback(new CameraErrorCallback(cameraId));
				}

				// A failure before this point is swallowed by the empty catch, leaving no preview
				// attached.
				if (camera != null) selfieView.setCamera(camera);
			} catch (Exception e) {
			}

			// Runs MuteAudioRunnable one second later on a Handler bound to the calling thread's
			// looper.
			new Handler().postDelayed(new MuteAudioRunnable(this), 1000);
		}
	}

	/**
	 * Needs an open camera. AutoFocusPhotoTaker takes the picture whether or not focus succeeded.
	 */
	public void triggerAutoFocus() {

		camera.autoFocus(autoFocusCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// On the result for request code 999, the background is reloaded. The file's modification
		// time is the Glide signature, so a replaced image at the same path is not served from
		// cache.
		if (requestCode == 999 && resultCode == RESULT_OK) {

			File bgFile = new File(getFilesDir() + "/lock_bg.jpg");
			Glide.with(getApplicationContext()).load(bgFile)
					.centerCrop()
					.dontAnimate()
					.placeholder(new ColorDrawable(Color.DKGRAY))
					.signature(new StringSignature(bgFile.lastModified() + ""))
					.into((ImageView) findViewById(R.id.lockBackground));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// Brings up the home screen in a new task, then lets the default back handling finish this
		// activity.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.keypad_layout);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Read once here. PhotoSaveTask unmutes the system stream only when this is true.
		muted = prefs.getBoolean("isMute", true);
		try {

			adView = (AdView) findViewById(R.id.adViewIN);
			AdRequest request = new AdRequest.Builder().build();
			adView.loadAd(request);
			adView.setAdListener(new AdLoadedListener());
		} catch (Exception e) {
		}

		// The two radio flags come from the launching intent. wifiLock takes precedence wherever
		// both are checked.
		wifiLock = getIntent().getBooleanExtra("wifiLock", false);
		btLock = getIntent().getBooleanExtra("btLock", false);

		fromAccess = getIntent().getBooleanExtra("fromAccess", false);
		// Target folder for captured photos; PhotoSaveTask creates it when it is missing.
		selfieDir = getFilesDir() + "/selfieVault/";
		maxTries = prefs.getInt("tryCount", 1);
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		// Loads the locked app's icon and label off the UI thread; see IconLoadTask.
		new IconLoadTask().execute();
		((TextView) findViewById(R.id.lockTextButton)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.resetButtonText)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.appTitle)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.infoText)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.infoSubText)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.hintText)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.k7Letters)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.k8Letters)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.k9Letters)).setTypeface(AppLockUtils.typeface);
		((TextView) findViewById(R.id.k0Letters)).setTypeface(AppLockUtils.typeface);
		keypadLayout = (LinearLayout) findViewById(R.id.keypadLayout);


		// Shows the saved background with a dark-grey placeholder while it loads or if it is
		// absent. The lastModified signature refreshes the cache after the file changes.
		String bgPath = getFilesDir() + "/lock_bg.jpg";
		Glide.with(getApplicationContext()).load(bgPath)
				.dontAnimate()
				.placeholder(new ColorDrawable(Color.DKGRAY))
				.signature(new StringSignature(new File(bgPath).lastModified() + ""))
				.into((ImageView) findViewById(R.id.lockBackground));

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// AudioAttributes and SoundPool.Builder exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			createSoundPool();
		} else {

			createLegacySoundPool();
		}
		// Key clicks stay silent until this listener reports that the sample has loaded.
		soundPool.setOnLoadCompleteListener(new SoundLoadListener());

		soundId = soundPool.load(this, R.raw.normal, 1);

		AudioManager mgr = ((AudioManager) getSystemService(AUDIO_SERVICE));
		volume = (float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// These preferences are read once per activity. Changes made while it is open take effect
		// on the next launch.
		password = prefs.getString("password", DEFAULT_PIN);
		soundEnabled = prefs.getBoolean("sound_flag_app", true);
		vibrateOnKey = prefs.getBoolean("vib_flag_app", false);
		// A single shared editor is used by checkPin, the fingerprint path and PhotoSaveTask; each
		// of them commits right away.
		editor = prefs.edit();

		findViewById(R.id.keypadArea);
		findViewById(R.id.buttonKReset).setOnClickListener(resetClickListener);
		// Clear shares the digit listener, which tells keys apart by view id.
		findViewById(R.id.buttonKClear).setOnClickListener(digitClickListener);
		findViewById(R.id.k0).setOnClickListener(digitClickListener);
		findViewById(R.id.k1).setOnClickListener(digitClickListener);
		findViewById(R.id.k2).setOnClickListener(digitClickListener);
		findViewById(R.id.k3).setOnClickListener(digitClickListener);
		findViewById(R.id.k4).setOnClickListener(digitClickListener);
		findViewById(R.id.k5).setOnClickListener(digitClickListener);
		findViewById(R.id.k6).setOnClickListener(digitClickListener);
		findViewById(R.id.k7).setOnClickListener(digitClickListener);
		findViewById(R.id.k8).setOnClickListener(digitClickListener);
		findViewById(R.id.k9).setOnClickListener(digitClickListener);
		// Each key gets its own touch listener for press feedback, separate from the click
		// handling.
		findViewById(R.id.k0).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.k1).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.k2).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.k3).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.k4).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.k5).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.k6).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.k7).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.k8).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.k9).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.buttonKReset).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));
		findViewById(R.id.buttonKClear).setOnTouchListener(new TouchAnimationListener(getApplicationContext()));

		pinDot1 = (ToggleButton) findViewById(R.id.checkBoxKey1);
		pinDot2 = (ToggleButton) findViewById(R.id.checkBoxKey2);
		pinDot3 = (ToggleButton) findViewById(R.id.checkBoxKey3);
		pinDot4 = (ToggleButton) findViewById(R.id.checkBoxKey4);

		// The listener clears the shaking flag when the animation ends, which re-enables input.
		shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
		shakeAnimation.setAnimationListener(new AnimationEndListener());

		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen size in pixels, later used by PhotoSaveTask as the decode target.
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// Fingerprint unlock is attempted only when the "isFinger" preference is on.
		if (prefs.getBoolean("isFinger", false)) {

			keyguardManager =
					(KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			fingerprintManager =
					(FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

			if (!fingerprintManager.isHardwareDetected()) {

				Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_LONG).show();
			} else {

				// Fingerprint is refused when the device has no secure keyguard or no enrolled
				// fingerprint, since the key below needs both.
				if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()) {

					Toast.makeText(this, "Register at least one fingerprint in Settings", Toast.LENGTH_LONG).show();
					// This return ends onCreate, so the fake cover and the infoView click listener
					// are not set up on this path; the same holds for the return below.
					return;
				}

				if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {

					Toast.makeText(this, "Fingerprint authentication permission not enabled", Toast.LENGTH_LONG).show();
					return;
				}

				// A key is generated on every launch that reaches this point, before the cipher is
				// initialised with it.
				createKey();
				if (initCipher()) {

					cryptoObject = new FingerprintManager.CryptoObject(cipher);

					fingerprintAuth = new FingerprintHelper(this);
					// Listening starts at once with FingerprintCallback. onResume later restarts
					// it with a different listener.
					fingerprintAuth.authenticate(fingerprintManager, cryptoObject, new FingerprintCallback());

					// The hint toast is shown only on the first fingerprint launch; the flag is
					// then stored as false.
					if (prefs.getBoolean("isFirstTimeFinger", true)) {

						editor.putBoolean("isFirstTimeFinger", false);
						editor.commit();
						Toast.makeText(getApplicationContext(), "Touch the fingerprint scanner to unlock", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}


		if (prefs.getBoolean("isFakeCover", false)) {
			// Fake "has stopped" crash dialog covering the lock screen
			ViewStub stub = (ViewStub) findViewById(R.id.fakeCoverStub);
			View fakeCover = stub.inflate();
			String errorAppName = "App";
			if (wifiLock)
				errorAppName = "Wifi";
			else if (btLock)
				errorAppName = "Bluetooth";
			else {

				try {
					// Picks the locked package the same way as the fromAccess field, so the cover
					// can name that app. If the package is not found, the label stays "App".
					ApplicationInfo info = getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.currentPackage : TimeMyAppLockService.currentLockedPackage, 0);
					errorAppName = info.loadLabel(getPackageManager()) + "";
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			((TextView) fakeCover.findViewById(R.id.lockTextButton)).setText("Unfortunately, " + errorAppName + " has stopped");
			Button okButton = (Button) fakeCover.findViewById(R.id.okButton);
			// Posted so the button has been measured before its width sets the swipe threshold.
			okButton.post(new ButtonWidthRunnable(okButton));
			okButton.setOnClickListener(new FirstSwipeHintListener(this));
			// The cover's OK button both handles a plain tap and dismisses the cover with a swipe
			// to the right.
			okButton.setOnTouchListener(new SwipeTouchListener(fakeCover));
		}
		// Tapping infoView starts BackgroundsClickListener's action; this is only wired when
		// onCreate runs to the end.
		findViewById(R.id.infoView).setOnClickListener(new BackgroundsClickListener(this));
	}

	/**
	 * Filled in onCreate from the display metrics and read on PhotoSaveTask's background thread.
	 */
	private int screenWidth, screenHeight;
	private int failCount;

	@Override
	protected void onDestroy() {

		// Pauses and stops the last click stream before releasing the pool.
		if (soundPool != null) {

			soundPool.autoPause();
			soundPool.stop(streamId);
			soundPool.release();
		}

		try {

			// Stops and releases the capture camera, if takeSelfie opened one; any exception is
			// ignored so super.onDestroy still runs.
			if (camera != null) {

				camera.stopPreview();
				camera.release();
				camera = null;
			}
			System.gc();
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		// Fingerprint listening is cancelled while the activity is not in front.
		if (fingerprintAuth != null && fingerprintAuth.listener != null) {

			fingerprintAuth.cancel();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {

		// Suppresses the transition when the activity returns to the foreground.
		overridePendingTransition(0, 0);
		if (fingerprintAuth != null && fingerprintAuth.listener != null) {

			// Listening resumes with LockEventListener instead of FingerprintCallback.
			fingerprintAuth.reset();
			fingerprintAuth.authenticate(fingerprintManager, cryptoObject, new LockEventListener(this));
		}

		super.onResume();
	}

	class NoOpShutterCallback implements Camera.ShutterCallback {

		@Override
		public void onShutter() {

		}
	}

	/**
	 * Sets the swipe distance to 45% of the OK button's width. A 400-pixel button gives 180.
	 */
	class ButtonWidthRunnable implements Runnable {

		private final Button button;

		ButtonWidthRunnable(Button button) {

			this.button = button;
		}

		@Override
		public void run() {

			swipeThreshold = (button.getWidth() * 45) / 100;
		}
	}

	/**
	 * Returns true on release for any rightward move of at least 50 pixels, which consumes the
	 * tap, and hides the cover once the move reaches the threshold. With a 180 threshold, a
	 * 200-pixel swipe hides the cover, a 100-pixel one is swallowed, and a 30-pixel one falls
	 * through to the click listener.
	 */
	class SwipeTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					touchDownX = (int) event.getX();
					// Falls back to 200 pixels when the measured threshold is below 50, for
					// example when the width was still zero.
					if (swipeThreshold < 50) swipeThreshold = 200;
					return false;
				case MotionEvent.ACTION_UP:
					touchUpX = (int) event.getX();
					if (touchUpX - touchDownX >= swipeThreshold) {

						this.view.setVisibility(View.GONE);
						return true;
					} else if (touchUpX - touchDownX >= 50) {

						return true;
					}
			}

			return false;
		}

		private final View view;

		SwipeTouchListener(View view) {

			this.view = view;
		}
	}

	private int swipeThreshold;
	protected int touchDownX;
	protected int touchUpX;

	/**
	 * On a camera error, it releases the activity's camera field and opens the same id again.
	 */
	class CameraErrorCallback implements Camera.ErrorCallback {

		int cameraId;

		public CameraErrorCallback(int id) {

			cameraId = id;
		}

		@Override
		public void onError(int error, Camera mcamera) {

			camera.release();
			camera = Camera.open(cameraId);
		}
	}

	/**
	 * The ad container appears only after an ad has loaded.
	 */
	class AdLoadedListener extends AdListener {

		@Override
		public void onAdLoaded() {

			findViewById(R.id.adLayoutIN).setVisibility(View.VISIBLE);
			super.onAdLoaded();
		}
	}

	class KeypadClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			// Presses made during the shake animation are dropped.
			if (shaking) {
				return;
			}

			switch (view.getId()) {
				case R.id.k1:
					enteredKeys.add("1");
					enteredPin += "1";
					break;
				case R.id.k2:
					enteredKeys.add("2");
					enteredPin += "2";
					break;
				case R.id.k3:
					enteredKeys.add("3");
					enteredPin += "3";
					break;
				case R.id.k4:
					enteredKeys.add("4");
					enteredPin += "4";
					break;
				case R.id.k5:
					enteredKeys.add("5");
					enteredPin += "5";
					break;
				case R.id.k6:
					enteredKeys.add("6");
					enteredPin += "6";
					break;
				case R.id.k7:
					enteredKeys.add("7");
					enteredPin += "7";
					break;
				case R.id.k8:
					enteredKeys.add("8");
					enteredPin += "8";
					break;
				case R.id.k9:
					enteredKeys.add("9");
					enteredPin += "9";
					break;
				case R.id.k0:
					enteredPin += "0";
					enteredKeys.add("0");
					break;
				case R.id.buttonKClear:
					// Removes the last character. On an empty string the regex does not match, so
					// nothing changes.
					enteredPin = enteredPin.replaceFirst(".$", "");
					if (!enteredKeys.isEmpty()) {
						enteredKeys.remove(enteredKeys.size() - 1);
					}
					break;
			}

			// The click plays for every key, Clear included, once the sample has loaded and sound
			// is enabled.
			if (soundLoaded && soundEnabled) {

				try {
					streamId = soundPool.play(soundId, volume, volume, 1, 0, 1f);
				} catch (Exception e) {
				}
			}

			// The dots are drawn before checkPin, so a fourth digit shows four dots even when
			// checkPin clears the input.
			updateDots();
			checkPin();
		}
	}

	class FingerprintCallback implements FingerprintHelper.FingerprintCallback {

		@Override
		public void onSuccess() {

			onFingerprintAuthenticated();
		}

		@Override
		public void onFailure() {

			// A rejected fingerprint only vibrates for 200 ms. It does not count toward the selfie
			// threshold.
			vibrator.vibrate(200);
		}
	}

	class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

			// Set on any load completion, whatever the status.
			soundLoaded = true;
		}
	}

	class PictureSaveCallback implements Camera.PictureCallback {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			// Receives the JPEG bytes and saves them on a background thread.
			new PhotoSaveTask(data).execute();
		}
	}

	/**
	 * Names the file by time down to the second, so two captures in the same second share a file.
	 * The raw bytes are written first. On the normal path the file is then overwritten with a
	 * rotated, downscaled copy. Each path that re-encodes the photo also records it in
	 * IntruderLogStore and sets "isNew".
	 */
	class PhotoSaveTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			File file = new File(selfieDir);
			if (!file.exists())
				file.mkdirs();

			// Underscores replace colons in the time part of the file name.
			String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(Calendar.getInstance().getTime());
			String filename = selfieDir + currentDateandTime + ".jpg";
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(filename);
				fos.write(data);
				fos.close();
				fos.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();

				// A bounds-only decode fills the image size, so calculateInSampleSize can pick a
				// power-of-two reduction for the screen size minus 100 pixels of height.
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inSampleSize = AppLockUtils.calculateInSampleSize(options, screenWidth, screenHeight - 100);
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				Bitmap bitmapImage = rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), cameraRotation);
				try {
					fos = new FileOutputStream(filename);
					bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
					fos.flush();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				IntruderLogStore logStore = new IntruderLogStore(getApplicationContext());
				String lockName = null;
				if (wifiLock)
					lockName = "Wifi";
				else if (btLock)
					lockName = "Bluetooth";
				else {

					try {
						ApplicationInfo info = getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.currentPackage :
								TimeMyAppLockService.currentLockedPackage, 0);
						lockName = info.loadLabel(getPackageManager()) + "";
					} catch (PackageManager.NameNotFoundException e1) {

						e1.printStackTrace();
					}
				}
				logStore.addLog(filename, currentDateandTime, lockName);
				// Marks that a new intruder photo has been logged.
				editor.putBoolean("isNew", true);
				editor.commit();
				bitmapImage.recycle();
				return null;
			} catch (IOException e) {
				e.printStackTrace();

				// Same re-encode and log as the FileNotFoundException branch, but it first closes
				// the stream left open by the failed write.
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				options.inSampleSize = AppLockUtils.calculateInSampleSize(options, screenWidth, screenHeight - 100);
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				Bitmap bitmapImage = rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), cameraRotation);
				try {
					fos.close();
					fos = new FileOutputStream(filename);
					bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
					fos.flush();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				IntruderLogStore logStore = new IntruderLogStore(getApplicationContext());
				String lockName;
				if (wifiLock)
					lockName = "Wifi";
				else if (btLock)
					lockName = "Bluetooth";
				else {

					try {
						ApplicationInfo info = getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.currentPackage :
								TimeMyAppLockService.currentLockedPackage, 0);
						lockName = info.loadLabel(getPackageManager()) + "";
					} catch (PackageManager.NameNotFoundException e1) {

						e1.printStackTrace();
						lockName = null;
					}
				}
				logStore.addLog(filename, currentDateandTime, lockName);
				editor.putBoolean("isNew", true);
				editor.commit();
				bitmapImage.recycle();
				return null;
			}

			// Overwrite the raw shot with a downscaled, rotated copy and record it in the intruder log
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = AppLockUtils.calculateInSampleSize(options, screenWidth, screenHeight - 100);
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			Bitmap bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// If rotation throws, the unrotated bitmap is saved instead.
			try {
				bitmapImage = rotateBitmap(bitmapImage, cameraRotation);
			} catch (Exception e) {
			}
			try {
				FileOutputStream out = new FileOutputStream(filename);
				bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				out.flush();
				IntruderLogStore logStore = new IntruderLogStore(getApplicationContext());
				// The label is "Wifi" or "Bluetooth" for radio locks. Otherwise it is the locked
				// app's name, or null when the package is not found.
				String lockName;
				if (wifiLock)
					lockName = "Wifi";
				else if (btLock)
					lockName = "Bluetooth";
				else {

					try {
						ApplicationInfo info = getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.currentPackage :
								TimeMyAppLockService.currentLockedPackage, 0);
						lockName = info.loadLabel(getPackageManager()) + "";
					} catch (PackageManager.NameNotFoundException e1) {

						e1.printStackTrace();
						lockName = null;
					}
				}
				logStore.addLog(filename, currentDateandTime, lockName);
				editor.putBoolean("isNew", true);
				editor.commit();
				bitmapImage.recycle();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the UI thread after the save finishes.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			// The system stream is unmuted only when the "isMute" preference muted it.
			if(muted) {
				try {
					AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
				} catch (Exception e) {
				}
			}
		}

		private final byte[] data;

		PhotoSaveTask(byte[] data) {

			this.data = data;
		}
	}

	/**
	 * Plays the key click, if it is loaded and enabled, then opens TimeResetActivity with
	 * "isFromReset" set.
	 */
	class ResetClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (soundLoaded && soundEnabled) {

				try {
					soundPool.play(soundId, volume, volume, 1, 0, 1f);
				} catch (Exception e) {
				}
			}

			Intent serviceResetLockIntent = new Intent(getApplicationContext(), TimeResetActivity.class);
			serviceResetLockIntent.putExtra("isFromReset", true);
			startActivity(serviceResetLockIntent);
		}
	}

	/**
	 * Asks only for the JPEG callback; the shutter callback does nothing and the raw callback is
	 * null. Errors from takePicture are swallowed.
	 */
	class AutoFocusPhotoTaker implements Camera.AutoFocusCallback {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {

			try {
				camera.takePicture(shutterCallback, null, pictureCallback);
			} catch (Exception e) {
			}
		}
	}

	class AnimationEndListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		/**
		 * Redraws the dots for the input that checkPin has already cleared, then accepts key
		 * presses again.
		 */
		@Override
		public void onAnimationEnd(Animation animation) {

			updateDots();
			shaking = false;
		}
	}

	/**
	 * Picks a fixed icon for radio locks, or the locked app's icon otherwise. When the package is
	 * not found, it returns null and the icon view is left unchanged.
	 */
	private class IconLoadTask extends AsyncTask<Void, Integer, Drawable> {

		@Override
		protected Drawable doInBackground(Void... params) {

			Drawable icon = null;
			if (wifiLock)
				icon = getResources().getDrawable(R.drawable.ic_action_wifi);
			else if (btLock)
				icon = getResources().getDrawable(R.drawable.ic_bluetooth_connected_white_24px);
			else try {
				ApplicationInfo info = getPackageManager().getApplicationInfo(fromAccess ? WindowChangeDetectingService.currentPackage : TimeMyAppLockService.currentLockedPackage, 0);
				// An app lock's label is set through runOnUiThread because this runs on a worker
				// thread.
				runOnUiThread(new LabelUpdater(info));
				icon = info.loadIcon(getPackageManager());
				} catch (PackageManager.NameNotFoundException e) {
			}

			return icon;
		}

		class LabelUpdater implements Runnable {

			private final ApplicationInfo appInfo;

			LabelUpdater(ApplicationInfo appInfo) {

				this.appInfo = appInfo;
			}

			@Override
			public void run() {

				String lockName = wifiLock ? "Wifi" : btLock ? "Bluetooth" : appInfo.loadLabel(getPackageManager()).toString();
				((TextView) findViewById(R.id.lockAppName)).setText(lockName);
			}
		}

		@Override
		protected void onPostExecute(Drawable drawable) {

			if (drawable != null) ((ImageView) findViewById(R.id.imageKIcon)).setBackgroundDrawable(drawable);
			// Labels for radio locks are fixed strings set here on the UI thread.
			if (wifiLock)
				((TextView) findViewById(R.id.lockAppName)).setText("Wifi");
			else if (btLock)
				((TextView) findViewById(R.id.lockAppName)).setText("Bluetooth");
			super.onPostExecute(drawable);
		}
	}

}
