/*
 * Reads every intent extra once in onCreate into fields, and the inner listeners and callbacks
 * then use those fields. Each finished drawing reaches PatternListener. It either runs the
 * two-step creation, or compares the drawing's hash with the stored "pattern" value and calls
 * unlockApp on a match. Fingerprint unlocking and the fake crash cover start only when the screen
 * is over a lock (isFromLock) and not creating. In that case each wrong drawing also goes to
 * takeSelfie, which opens the camera on the tryCount-th miss. The photo then passes from
 * AutoFocusPhotoTaker to PhotoSaveTask. onPause, onResume and onDestroy stop and restart the
 * fingerprint listening and release the camera.
 */
package droid.applock.lockpattern;

import timer.lock.ui.R;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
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
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import timer.lock.ui.FingerprintHelper;
import timer.lock.ui.IntruderLogStore;
import velrezo.applock.AppLockUtils;
import velrezo.applock.SelfiePreview;
import velrezo.applock.TimeAppLockActivity;

/**
 * The pattern twin of TimeAppLockActivity. With createPatternAction the user draws a pattern twice
 * and its hash is stored under "pattern"; with comparePatternAction the drawn pattern is checked
 * against it, and the right one releases the locked app ("packName") or, with "fromReset", just
 * returns RESULT_OK to the settings screen.
 */
@TargetApi(Build.VERSION_CODES.M)
public class TimeLockPatternActivity extends Activity {

    /**
     * Only createPatternAction is tested in onCreate, so any other action, comparePatternAction or
     * none, runs the compare path.
     */
    public static final String createPatternAction = TimeLockPatternActivity.class.getName() + ".create_pattern";
    public static final String comparePatternAction = TimeLockPatternActivity.class.getName() + ".compare_pattern";
    /**
     * The extra holds a PendingIntent. When it is present the forgot view sends it on click, and
     * when it is absent the view is hidden.
     */
    public static final String extraPendingIntentForgotPattern = TimeLockPatternActivity.class.getName() + ".pending_intent_forgot_pattern";

    /**
     * editor is created once in onCreate and shared by every preference write in this class. Each
     * write is followed by commit(), so it is saved before the next step runs.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    // The opposite of "isMute": the system sound is kept only when muting is off.
    boolean keepSystemSound;
    /**
     * unlockApp posts its finishing runnable on this view's message queue.
     */
    View animatedView;
    // WiFi and Bluetooth locks: no package leaves the locked lists on unlock.
    boolean wifiLock, btLock;
    boolean useAccessibilityService;
    /**
     * Taken from the "packName" extra. It names the app in the header and on the fake cover, picks
     * the icon, goes into the ACTION_UNLOCK broadcast, and labels the intruder log entry.
     */
    String lockedPackageName;

    /**
     * creating comes from the action, and fromReset and fromLock come from extras. fromLock with
     * creating false enables fingerprint, the fake cover and the photo, and fromLock alone sends
     * back to the home screen.
     */
    boolean creating, fromReset, fromLock;
    /**
     * Hash of the first accepted drawing while creating. null means the next drawing of four or
     * more cells is taken as the first one.
     */
    String firstPattern;
    TimeLockPatternView patternView;
    TextView messageText;
    Vibrator vibrator;
    /**
     * failCount lives only as long as this activity instance. maxTries is "tryCount" with a
     * default of 1, so by default the first wrong drawing triggers the photo.
     */
    int failCount, maxTries;
    Camera camera;
    /**
     * Orientation in degrees of the sensor of the opened camera. PhotoSaveTask rotates the saved
     * photo by this amount.
     */
    int cameraRotation;
    FingerprintManager fingerprintManager;
    FingerprintManager.CryptoObject cryptoObject;
    FingerprintHelper fingerprintAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_lock_pattern_activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        // When "isMute" is unset, its default true gives keepSystemSound false.
        keepSystemSound = !preferences.getBoolean("isMute", true);
        maxTries = preferences.getInt("tryCount", 1);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        Intent intent = getIntent();
        creating = createPatternAction.equals(intent.getAction());
        fromReset = intent.getBooleanExtra("fromReset", false);
        fromLock = intent.getBooleanExtra("isFromLock", false);
        lockedPackageName = intent.getStringExtra("packName");
        useAccessibilityService = intent.getBooleanExtra("fromAccess", false);
        wifiLock = intent.getBooleanExtra("wifiLock", false);
        btLock = intent.getBooleanExtra("btLock", false);

        animatedView = findViewById(R.id.patternRoot);
        messageText = (TextView) findViewById(R.id.patternMessage);
        messageText.setText(creating ? "Draw an unlock pattern" : "Draw your pattern");
        patternView = (TimeLockPatternView) findViewById(R.id.patternView);
        // Stealth is applied only when checking. A pattern being created is always drawn visibly.
        patternView.setInStealthMode(!creating && intent.getBooleanExtra("isStealthMode", false));
        patternView.setOnPatternListener(new PatternListener());
        loadBackground();
        showLockName();

        View forgot = findViewById(R.id.forgotPattern);
        if (intent.getParcelableExtra(extraPendingIntentForgotPattern) != null)
            forgot.setOnClickListener(new ForgotClickListener());
        else
            forgot.setVisibility(View.GONE);
        findViewById(R.id.infoView).setOnClickListener(new BackgroundsLauncherListener(this));

        // Creating a pattern, or checking it from settings without isFromLock, stops here, so
        // neither fingerprint nor the fake cover is set up.
        if (creating || !fromLock)
            return;
        if (preferences.getBoolean("isFinger", false)) {
            // Any failure in this block, key generation included, is printed and the pattern stays
            // usable. If the failure comes before fingerprintAuth is assigned, the field stays
            // null and onPause and onResume skip it.
            try {
                fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                // Listening starts only with fingerprint hardware present and at least one
                // fingerprint enrolled. Otherwise nothing is started.
                if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                    cryptoObject = createCryptoObject();
                    fingerprintAuth = new FingerprintHelper(this);
                    fingerprintAuth.authenticate(fingerprintManager, cryptoObject, new PatternLockListener(this));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (preferences.getBoolean("isFakeCover", false)) {
            // The stub is inflated only when "isFakeCover" is set. The cover sits over the pattern
            // and shows a crash message that names the locked item through lockName().
            View fakeCover = ((ViewStub) findViewById(R.id.fakeCoverStub)).inflate();
            ((TextView) fakeCover.findViewById(R.id.lockTextButton)).setText("Unfortunately, " + lockName() + " has stopped");
            Button okButton = (Button) fakeCover.findViewById(R.id.okButton);
            okButton.setOnClickListener(new FirstFakeSwipeListener(this));
            // A tap or a short move returns false from SwipeTouchListener and reaches the click
            // listener. A move of 50 pixels or more is consumed there, and the cover is hidden
            // only past the threshold.
            okButton.setOnTouchListener(new SwipeTouchListener(fakeCover));
        }
    }

    /**
     * A WiFi lock takes precedence over a Bluetooth lock. For an app the label comes from the
     * PackageManager, and any lookup failure, such as a package that isn't installed, gives "App".
     */
    String lockName() {
        if (wifiLock) return "Wifi";
        if (btLock) return "Bluetooth";
        try {
            // Appending "" turns the CharSequence label into a String.
            return getPackageManager().getApplicationInfo(lockedPackageName, 0).loadLabel(getPackageManager()) + "";
        } catch (Exception e) {
            return "App";
        }
    }

    private void showLockName() {
        ImageView icon = (ImageView) findViewById(R.id.patternAppIcon);
        // The icon is hidden while creating or resetting, and the name text is left as the layout
        // set it.
        if (creating || fromReset) {
            icon.setVisibility(View.GONE);
            return;
        }
        ((TextView) findViewById(R.id.patternAppName)).setText(lockName());
        if (wifiLock)
            icon.setImageResource(R.drawable.ic_action_wifi);
        else if (btLock)
            icon.setImageResource(R.drawable.ic_bluetooth_connected_white_24px);
        else try {
            // If this lookup fails, the icon view keeps whatever image it had.
            ApplicationInfo info = getPackageManager().getApplicationInfo(lockedPackageName, 0);
            icon.setImageDrawable(info.loadIcon(getPackageManager()));
        } catch (Exception e) {
        }
    }

    private void loadBackground() {
        // Java's File.lastModified returns 0 when the file doesn't exist.
        File bgFile = new File(getFilesDir() + "/lock_bg.jpg");
        // The signature is built from the file's modification time, so Glide treats a replaced
        // lock_bg.jpg as a new image and does not reuse its cached copy.
        Glide.with(getApplicationContext()).load(bgFile)
                .centerCrop()
                .dontAnimate()
                .placeholder(new ColorDrawable(Color.DKGRAY))
                .signature(new StringSignature(bgFile.lastModified() + ""))
                .into((ImageView) findViewById(R.id.lockBackground));
    }

    /**
     * Generates an AES key in the Android Keystore under a fixed alias, and a cipher set up for
     * encryption with that key. Because the key requires user authentication, the wrapped cipher
     * can be used only after a successful fingerprint match.
     */
    private FingerprintManager.CryptoObject createCryptoObject() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder("example_key",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        // The transformation must use the block mode and padding the key spec allows (CBC and
        // PKCS7), or cipher.init throws.
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        cipher.init(Cipher.ENCRYPT_MODE, keyGenerator.generateKey());
        return new FingerprintManager.CryptoObject(cipher);
    }

    /**
     * Right pattern or fingerprint: turns a locked radio back on, tells the lock service the
     * package is unlocked, and hides the screen with its animation.
     */
    void unlockApp() {
        // Radio errors are swallowed, so the unlock goes on regardless. The disabled flag is
        // committed before the radio is switched back on.
        try {
            if (wifiLock) {
                editor.putBoolean("wifiDisabled", false);
                editor.commit();
                ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).setWifiEnabled(true);
            } else if (btLock) {
                editor.putBoolean("btDisabled", false);
                editor.commit();
                BluetoothAdapter.getDefaultAdapter().enable();
            }
        } catch (Exception e) {
        }
        // Radio locks have no package to release. Only app locks tell the lock service which
        // package is unlocked.
        if (!wifiLock && !btLock)
            sendBroadcast(new Intent(AppLockUtils.ACTION_UNLOCK).putExtra("packName", lockedPackageName));
        // Finishing is handed to a runnable on the view's message queue instead of running inside
        // the touch callback.
        animatedView.post(new FinishAfterDelayRunnable(this));
    }

    // Shrinks the view onto its bottom middle; FinishAnimationListener then closes the screen.
    void hideView(View view) {
        // Circular reveal run in reverse, centered at the bottom middle, shrinking from the longer
        // side to radius 0. For a 1080x1920 view the center is (540,1920) and the starting radius
        // is 1920.
        Animator anim = ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight(),
                Math.max(view.getWidth(), view.getHeight()), 0);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(500);
        // The view must be visible for the animation to show. When the animation ends, the view is
        // clipped to nothing.
        view.setVisibility(View.VISIBLE);
        anim.addListener(new FinishAnimationListener(this));
        anim.start();
    }

    // Counts a wrong pattern; at the "tryCount"-th one the front camera takes the intruder photo.
    void takeSelfie() {
        // The count goes up before the check. With tryCount 3 the third miss takes the photo,
        // while the fourth and later misses don't, because failCount no longer equals maxTries.
        failCount++;
        // "isSelfie" defaults to true, so the photo is taken unless it is turned off.
        if (failCount != maxTries || !preferences.getBoolean("isSelfie", true))
            return;
        try {
            SurfaceView surfaceView = (SurfaceView) ((ViewStub) findViewById(R.id.selfieViewStub)).inflate().findViewById(R.id.selfieSurfaceView);
            SelfiePreview selfieView = new SelfiePreview(this, surfaceView);
            ((FrameLayout) findViewById(R.id.selfieLayout)).addView(selfieView);
            // With at least two cameras the front one is opened. With one camera,
            // CAMERA_FACING_BACK, which is 0, serves as the camera id.
            int cameraId = Camera.getNumberOfCameras() < 2 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            cameraRotation = info.orientation;
            selfieView.setCamera(camera);
        } catch (Exception e) {
        }
        // Posted on this thread's handler one second later, whether or not the camera opened.
        new Handler().postDelayed(new AudioMuteRunnable(this), 1000);
    }

    /**
     * Starts autofocus. AutoFocusPhotoTaker takes the picture when focusing ends, whatever the
     * focus result.
     */
    void afterSoundMuted() {
        camera.autoFocus(new AutoFocusPhotoTaker());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK for request 999 reloads lock_bg.jpg. Its new modification time makes Glide
        // fetch it again.
        if (requestCode == 999 && resultCode == RESULT_OK)
            loadBackground();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Over a locked app, back leads to the launcher as on the PIN screen.
        if (fromLock) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        }
        // The default back handling then finishes this activity behind the home screen.
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Fingerprint listening stops while paused, and onResume starts it again with a new
        // listener.
        if (fingerprintAuth != null && fingerprintAuth.listener != null)
            fingerprintAuth.cancel();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Turns off the transition animation so the lock shows without a visible slide.
        overridePendingTransition(0, 0);
        if (fingerprintAuth != null && fingerprintAuth.listener != null) {
            // The helper is reset before authenticate is called again on resume.
            fingerprintAuth.reset();
            fingerprintAuth.authenticate(fingerprintManager, cryptoObject, new PatternUnlockListener(this));
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the preview and frees the camera so it can be opened again. Errors here are
        // ignored so that destruction still completes.
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    class PatternListener implements TimeLockPatternView.OnPatternListener {

        @Override
        public void onPatternStart() {
        }

        @Override
        public void onPatternDetected(List<TimeLockPatternView.PatternCell> pattern) {
            // The hash is computed for every drawing, short ones included, before any branch is
            // chosen.
            String hash = PatternUtils.hash(pattern);
            if (creating) {
                // A drawing of fewer than four cells is refused at either step. firstPattern is
                // left as it was, so a short confirming drawing keeps the first one.
                if (pattern.size() < 4) {
                    messageText.setText("Connect at least 4 dots");
                    patternView.setWrong(true);
                } else if (firstPattern == null) {
                    firstPattern = hash;
                    messageText.setText("Draw the pattern again to confirm");
                    // Only the first step clears the grid right away. Refused or mismatched
                    // drawings stay red until the next touch clears them.
                    patternView.clearPattern();
                } else if (firstPattern.equals(hash)) {
                    // Only the hash is stored. The compare branch hashes each drawing with the
                    // same PatternUtils.hash call.
                    editor.putString("pattern", hash);
                    editor.commit();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A mismatch starts over from the first drawing.
                    firstPattern = null;
                    messageText.setText("Patterns did not match. Draw an unlock pattern");
                    patternView.setWrong(true);
                }
            } else if (hash.equals(preferences.getString("pattern", null))) {
                if (fromReset) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Disabling the view makes onTouchEvent refuse further touches while the
                    // unlock runs.
                    patternView.setEnabled(false);
                    unlockApp();
                }
            } else {
                messageText.setText("Wrong pattern");
                patternView.setWrong(true);
                vibrator.vibrate(300);
                // Only a screen opened over a lock counts misses toward the photo.
                if (fromLock) takeSelfie();
            }
        }
    }

    class ForgotClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A cancelled PendingIntent is ignored, and the screen stays as it is.
            try {
                ((PendingIntent) getIntent().getParcelableExtra(extraPendingIntentForgotPattern)).send();
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }

    class SwipeTouchListener implements View.OnTouchListener {

        private final View cover;
        private int touchDownX;

        SwipeTouchListener(View cover) {
            this.cover = cover;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A rightward swipe over 45% of the OK button hides the cover.
            int threshold = view.getWidth() * 45 / 100;
            // Buttons up to 111 pixels wide give a threshold below 50, which is replaced by 200. A
            // 400-pixel button gives 400*45/100 = 180.
            if (threshold < 50) threshold = 200;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownX = (int) event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Only the horizontal distance from the down point counts. Leftward swipes are
                // negative and never hide the cover.
                int distance = (int) event.getX() - touchDownX;
                if (distance >= threshold) {
                    cover.setVisibility(View.GONE);
                    return true;
                }
                // A swipe of 50 pixels or more that falls short of the threshold is consumed
                // without hiding the cover. A shorter move returns false so that a tap still
                // reaches the click listener.
                return distance >= 50;
            }
            // Down and other events return false, so the button's own touch handling still runs
            // and delivers the later events.
            return false;
        }
    }

    class AutoFocusPhotoTaker implements Camera.AutoFocusCallback, Camera.PictureCallback {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                // Only the JPEG callback is given. Shutter and raw callbacks are null.
                camera.takePicture(null, null, this);
            } catch (Exception e) {
            }
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decoding, scaling and writing the JPEG run off the main thread.
            new PhotoSaveTask(data).execute();
        }
    }

    /**
     * Writes the photo downscaled to the screen and upright under selfieVault/, logs it and sets
     * "isNew" for the vault.
     */
    class PhotoSaveTask extends AsyncTask<Void, Void, Void> {

        private final byte[] data;

        PhotoSaveTask(byte[] data) {
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // mkdirs creates selfieVault inside the app's files folder if it is missing, and does
            // nothing when it exists.
            String selfieDir = getFilesDir() + "/selfieVault/";
            new File(selfieDir).mkdirs();
            // The file is named by local time to the second, with underscores in place of colons.
            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(Calendar.getInstance().getTime());
            String path = selfieDir + dateTime + ".jpg";
            try {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the size. calculateInSampleSize then picks a
                // subsampling factor against the screen width and the screen height less 100
                // pixels, and the second decode uses that factor.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = AppLockUtils.calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels - 100);
                options.inJustDecodeBounds = false;
                // Rotated by the camera's sensor orientation so the photo is saved upright.
                Bitmap bitmap = TimeAppLockActivity.rotateBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), cameraRotation);
                FileOutputStream out = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                bitmap.recycle();
                // The log entry records the file path, the same time string and the locked item's
                // name.
                new IntruderLogStore(getApplicationContext()).addLog(path, dateTime, lockName());
                // "isNew" is committed together with the photo, after the file is written.
                editor.putBoolean("isNew", true);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after saving. The system stream is unmuted only when muting
            // is on, that is, when keepSystemSound is false.
            if (!keepSystemSound) {
                try {
                    ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
                } catch (Exception e) {
                }
            }
        }
    }
}
