/*
 * Runs a lock screen on which the user's passcode is a clock time, entered by dragging the hour
 * and minute hands, and which can also set an alarm from a draggable dial pin. One shared
 * UiUpdater is posted about once per frame while the activity is resumed and does whatever the
 * integer requestState names: follow the real clock, sweep the hands to zero, follow a drag, snap
 * after a drag, or open the next screen. Touch handling and button clicks only change requestState
 * and the shared TimeValue objects, and the next frame draws the result. A wrong passcode adds to
 * failure counters that lead to lockout delays or a storage wipe. Alarm state and the counters are
 * saved to shared preferences in onPause and read back in onResume.
 */
package timer.lock.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import droid.common.app.BaseActivity;
import droid.files.config.AdConfig;
import droid.projectstar.timelock.android.alarm.AlarmService;
import droid.projectstar.timelock.android.database.ClockAngles;
import droid.projectstar.timelock.android.database.ContentsDao;
import droid.projectstar.timelock.android.database.FeatureFlags;
import droid.projectstar.timelock.android.database.FolderDao;
import droid.projectstar.timelock.android.database.NoteDao;
import droid.projectstar.timelock.android.database.VoiceMemoDao;
import velrezo.applock.AppLockUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Random;

@SuppressLint("NewApi")
public class AlarmDialActivity extends BaseActivity {
	int resetHour = 10;
	int resetMinute = 10;
	/**
	 * Hand positions last drawn by animateToTime. In edit mode this is the entered passcode time,
	 * which verifyPasscode hashes.
	 */
	private TimeValue savedTime;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	private TimeValue nowTime;
	TimeValue zeroTime;
	/**
	 * Time being dragged or shown from the alarm dial. It is copied from or into savedTime at
	 * touch boundaries.
	 */
	private TimeValue displayTime;
	private String storedPasscode;
	private String enteredPasscode;
	/**
	 * Reused for every posted frame, so each scheduleUiUpdate overwrites the action the pending
	 * frame will run.
	 */
	private final UiUpdater uiUpdater = new UiUpdater();
	boolean alarmOn;
	/**
	 * Alarm pin position as a dial reading in minutes, 0 to 60. Each 5 minutes stands for one hour
	 * of alarm time.
	 */
	private float alarmAngle;
	/**
	 * Pin position during a drag. It becomes alarmAngle only on touch-up or in setTime.
	 */
	private float alarmAngleDraft;
	int savedHour;
	int savedMinute;
	/**
	 * 0: no matched password, 1: matched password, -1: not matched password, -2: reset time entered
	 */
	int passcodeResult;
	boolean hourHandSelected;
	/**
	 * Angle of the grabbed hand at ACTION_DOWN. Moves are applied relative to it, so grabbing a
	 * hand off-centre does not make it jump.
	 */
	float handOffset;
	float touchStartAngle;
	/**
	 * A -1 value never matches a digit, so the first setDigits call draws all four images.
	 */
	private int hourTensDigit = -1;
	private int hourOnesDigit = -1;
	private int minuteTensDigit = -1;
	private int minuteOnesDigit = -1;
	private boolean animateDigits = false;
	/**
	 * A LockRequest ordinal that the next UiUpdater frame acts on.
	 */
	protected int requestState;
	protected boolean resumed;

	/**
	 * Its only use is on the hour-hand animation and the alarm-pin animation. It keeps the frame
	 * loop going after each animation finishes.
	 */
	private final Animation.AnimationListener animationEndListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// Nothing
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Nothing
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			refreshDisplay();
		}
	};

	private final View.OnTouchListener dialTouchListener = new DialTouchListener();

	/**
	 * Indexed by digit value, so index 0 is the image for 0 and so on up to 9.
	 */
	static final int[] digitIcons = new int[] {
			R.drawable.clock_digits_0,
			R.drawable.clock_digits_1,
			R.drawable.clock_digits_2,
			R.drawable.clock_digits_3,
			R.drawable.clock_digits_4,
			R.drawable.clock_digits_5,
			R.drawable.clock_digits_6,
			R.drawable.clock_digits_7,
			R.drawable.clock_digits_8,
			R.drawable.clock_digits_9
	};

	/**
	 * A value of 0 or less means not measured yet. The getters keep retrying until layout gives a
	 * real size.
	 */
	private float centerX = -1.0F;
	private float centerY = -1.0F;
	Drawable[] digitDrawables;
	boolean hintShown = false;
	protected boolean timeEditMode = false;
	/**
	 * Does nothing while paused, which ends the frame loop. markResumed starts the loop again.
	 */
	private void scheduleUiUpdate() {
		if (!resumed) {
			return;
		}
		uiUpdater.setActionOrdinal(requestState);
		findViewById(R.id.root_view).post(uiUpdater);
	}
	private TimeValue getDisplayTime() {
		if (displayTime == null) {
			displayTime = new TimeValue();
		}
		return displayTime;
	}

	private TimeValue getNowTime() {
		if (nowTime == null) {
			nowTime = new TimeValue();
		}
		return nowTime;
	}

	private TimeValue getSavedTime() {
		if (savedTime == null) {
			savedTime = new TimeValue();
		}
		return savedTime;
	}



	/**
	 * Cancelling sends a time of 0, which setAlarmAt treats as CANCEL.
	 */
	private void scheduleAlarm() {
		if (alarmOn) {
			setAlarmAt(nextAlarmMillis((int) alarmAngle));
		} else {
			setAlarmAt(0L);
		}
	}

	/**
	 * When the start is more than 180 degrees past the end, the start is moved back one turn so
	 * the hand takes the short path. Example: from 350 to 10 gives 340 > 20, so from becomes -10
	 * and the hand turns 20 degrees.
	 */
	private Animation createAngleAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, int durationMillis) {
		if (fromDegrees - toDegrees > 360.0F + toDegrees - fromDegrees) {
			fromDegrees -= 360.0F;
		}
		return createRotateAnimation(fromDegrees, toDegrees, centerX, centerY, durationMillis);
	}

	/**
	 * Each part seeds a java.util.Random with the value and takes its first int. The two decimal
	 * strings are joined and MD5-hashed, so the same hour and minute always give the same key.
	 */
	public static String buildHashKey(int hour, int minute) {
		String passcode = Integer.toString(new Random(hour).nextInt()) + Integer.toString(new Random(minute).nextInt());
		return md5Hex(passcode);
	}

	/**
	 * Each digest byte becomes two lowercase hex digits, with a zero added in front when needed,
	 * so a 16-byte MD5 gives 32 characters. Any exception gives an empty string instead.
	 */
	public static final String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes());
			byte[] digest = md.digest();
			StringBuffer sb = new StringBuffer();
			for (byte b : digest) {
				String hex;
				for (hex = Integer.toHexString(b & 0xff); hex.length() < 2; hex = "0" + hex) {
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The time is always sent as the notificationDate extra. The action tells AlarmService whether
	 * to create or cancel.
	 */
	private void setAlarmAt(long alarmTimeMillis) {
		Intent intent = new Intent(this, AlarmService.class);
		if (alarmTimeMillis <= 0L) {
			intent.setAction("CANCEL");
		} else {
			intent.setAction("CREATE");
		}
		intent.putExtra("notificationDate", alarmTimeMillis);
		startService(intent);
	}

	private void bindButtons() {
		findViewById(R.id.alarm_toggle).setOnClickListener(new AlarmToggleListener());
	}

	/**
	 * With the alarm on, the root view gets the dial touch listener so the pin can be dragged. The
	 * AlarmTouchUp request draws the pin at alarmAngle and then goes back to showing the current
	 * time.
	 */
	private void updateAlarmUi() {
		if (alarmOn) {
			findViewById(R.id.root_view).setOnTouchListener(dialTouchListener);
			findViewById(R.id.alarm_toggle_text).setEnabled(true);
			setHourHandVisible(false);
			setMinuteHandVisible(true);
			alarmAngleDraft = alarmAngle;
			setRequestState(LockRequest.RequestCurrentAlarmTouchUp.ordinal());
		} else {
			findViewById(R.id.root_view).setOnTouchListener(null);
			findViewById(R.id.alarm_toggle_text).setEnabled(false);
			setMinuteHandVisible(false);
			setHourHandVisible(true);
			setRequestState(LockRequest.RequestUpdateTime.ordinal());
		}
	}

	private static boolean isNullOrEmpty(String text) {
		return (text == null) || (text.isEmpty()) || (text.length() <= 0);
	}

	/**
	 * Gets the hour from the dial reading divided by 5. The remainder is cast to int before the
	 * multiply by 12, so the minute is a multiple of 12. Example: alarmAngle 37 gives hour 7 and
	 * 37 % 5 = 2, so minute 24, which is 07:24. If that time has passed it tries 19:24, and if
	 * that has passed too it uses 07:24 the next day.
	 */
	private long nextAlarmMillis(int alarmOffsetMinutes) {
		int hour = (int) Math.floor(alarmAngle / 5.0F);
		int minute = (int) (alarmAngle % 5.0F) * 12;

		Calendar alarmCal = Calendar.getInstance();
		alarmCal.set(Calendar.MINUTE, minute);
		alarmCal.set(Calendar.HOUR_OF_DAY, hour);
		alarmCal.set(Calendar.SECOND, 0);
		alarmCal.set(Calendar.MILLISECOND, 0);
		if (alarmCal.getTimeInMillis() < System.currentTimeMillis()) {
			// The dial covers only 12 hours, so the later half of the day is tried before moving
			// to tomorrow.
			alarmCal.set(Calendar.HOUR_OF_DAY, hour + 12);
			if (alarmCal.getTimeInMillis() < System.currentTimeMillis()) {
				alarmCal.set(Calendar.HOUR_OF_DAY, hour);
				alarmCal.setTimeInMillis(alarmCal.getTimeInMillis() + 86400000L);
			}
		}

		return alarmCal.getTimeInMillis();
	}

	/**
	 * Runs on every frame. The +1 makes the count round up: 59,500 ms left shows 60, and the count
	 * never reads 0 while the lockout lasts.
	 */
	private void updateCountdown() {
		if (System.currentTimeMillis() < lockoutUntil) {
			int secondsLeft = (int) ((lockoutUntil - System.currentTimeMillis()) / 1000L + 1L);
			TextView hintView = (TextView) findViewById(R.id.input_hint_text);
			// The text is set only when the number changes, to avoid redundant view updates on
			// every frame.
			if (!hintView.getText().toString().equals(Integer.toString(secondsLeft))) {
				hintView.setText(Integer.toString(secondsLeft));
			}
		} else {
			((TextView) findViewById(R.id.input_hint_text)).setText("");
			// Runs once the lockout has ended. It hides the hint and enables the input button
			// again.
			setHintShown(false);
		}
	}

	private void toggleTimeEdit() {
		if (timeEditMode) {
			finishTimeEdit();
		} else {
			startTimeEdit();
		}
	}

	/**
	 * The hands are hidden, and the zero animation sweeps the clock to 00:00 so the user starts
	 * entering from a known position.
	 */
	private void startTimeEdit() {
		timeEditMode = true;
		findViewById(R.id.root_view).setOnTouchListener(dialTouchListener);
		setBlinking(false);
		setMinuteHandVisible(false);
		setHourHandVisible(false);
		setRequestState(LockRequest.RequestZeroTimeAnimation.ordinal());
	}

	/**
	 * Acts on verifyPasscode's result. A match unlocks, 10:10 opens the reset screen, and a
	 * mismatch goes to handleFailedPasscode. A result of 0 either asks for the setup entry again
	 * or leaves edit mode.
	 */
	private void finishTimeEdit() {
		if (timeEditMode) {
			verifyPasscode();
			// Leaving edit mode before the zero animation matters: with timeEditMode false, the
			// next UiUpdater frame turns this request into Finish.
			if (passcodeResult > 0) {
				failCount = 0;
				attemptCount = 0;
				lockoutUntil = 0L;
				findViewById(R.id.root_view).setOnTouchListener(null);
				setRequestState(LockRequest.RequestZeroTimeAnimation.ordinal());
				timeEditMode = false;
			} else if (passcodeResult == -2) {
				setRequestState(LockRequest.RESET.ordinal());
			} else if (passcodeResult != 0) {

				handleFailedPasscode();

			} else if (isNullOrEmpty(storedPasscode)) {
				setRequestState(LockRequest.RequestZeroTimeAnimation.ordinal());
			} else {
				setBlinking(true);
				if (alarmOn) {
					setMinuteHandVisible(true);
					alarmAngleDraft = alarmAngle;
					setRequestState(LockRequest.RequestCurrentAlarmTouchUp.ordinal());
				} else {
					findViewById(R.id.root_view).setOnTouchListener(null);
					setHourHandVisible(true);
					setRequestState(LockRequest.RequestUpdateTime.ordinal());
				}
				timeEditMode = false;
			}
		}
	}

	/**
	 * Leaves edit mode and goes back to showing the real time, or to the alarm pin if the alarm is
	 * on. The touch listener stays attached only in the alarm case.
	 */
	private void restoreTimeView() {
		setBlinking(true);
		if (alarmOn) {
			setMinuteHandVisible(true);
			alarmAngleDraft = alarmAngle;
			setRequestState(LockRequest.RequestCurrentAlarmTouchUp.ordinal());
		} else {
			findViewById(R.id.root_view).setOnTouchListener(null);
			setHourHandVisible(true);
			setRequestState(LockRequest.RequestUpdateTime.ordinal());
		}
		timeEditMode = false;
	}

	/**
	 * During a lockout this shows the countdown and counts nothing. Otherwise it increments both
	 * counters and then wipes storage, warns, or starts a delay, in that order of priority.
	 */
	private void handleFailedPasscode() {
		if (System.currentTimeMillis() < lockoutUntil) {
			Log.d("meobudebug", "shouldn't here!!!");
			setHintShown(true);
			restoreTimeView();
		} else {
			playSound(2);

			failCount++;
			attemptCount++;

			// The wipe needs five failures, the first feature flag, and self-destruction enabled.
			// It clears the passcode so the next resume starts setup again.
			if ((failCount >= 5) && (((TimeLockApplication) getApplication()).hasFeature(FeatureFlags.FEATURES[0]))
					&& (((TimeLockApplication) getApplication()).isSelfDestructionEnabled())) {
				setRequestState(LockRequest.RequestZeroTimeAnimation.ordinal());

				new AlertDialog.Builder(this).setTitle(R.string.dialog_reset_title).setMessage(R.string.dialog_reset_message).setNeutralButton(R.string.dialog_default_button, new EmptyDialogClickListener()).create().show();
				failCount = 0;
				storedPasscode = "";
				enteredPasscode = "";

				savePasscode((TimeLockApplication) getApplication(), storedPasscode);
				BaseActivity.executeTask(new InitStorageTask());
				// Returning here skips onPasscodeChanged, so the wipe path never calls that hook.
				return;
			}
			// The first two wrong attempts only show a toast and stay in edit mode for another
			// try.
			if (attemptCount < 3) {
				Toast.makeText(this, R.string.toast_passcode_not_match, Toast.LENGTH_SHORT).show();

				setRequestState(LockRequest.RequestZeroTimeAnimation.ordinal());
			} else {
				int seconds;
				// The delay grows with the attempt count: the 3rd gives 60 s, the 4th 120 s, the
				// 5th 240 s, and any later one 600 s. Example: a third failure sets lockoutUntil
				// to now plus 60,000 ms.
				switch (attemptCount) {
				case 3:
					seconds = 60;
					break;
				case 4:
					seconds = 120;
					break;
				case 5:
					seconds = 240;
					break;
				default:
					seconds = 600;
				}
				lockoutUntil = (System.currentTimeMillis() + seconds * 1000L);
				new AlertDialog.Builder(this).setTitle(R.string.dialog_delay_title).setMessage(String.format(getString(R.string.dialog_delay_message), Integer.valueOf(seconds))).setNeutralButton(R.string.dialog_default_button, null).create().show();
				setHintShown(true);
				restoreTimeView();
			}
			onPasscodeChanged();
		}
	}

	private Animation createRotateAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, int duration) {
		Animation animation = new RotateAnimation(fromDegrees, toDegrees, centerX, centerY);
		animation.setFillAfter(true);
		animation.setDuration(duration);
		return animation;
	}

	/**
	 * Only stores the value. The change takes effect when the next frame is posted.
	 */
	private void setRequestState(int requestState) {
		this.requestState = requestState;
	}

	private float getCenterX() {
		// Half the root width is the dial centre on the horizontal axis.
		if (centerX <= 0.0F) {
			centerX = (findViewById(R.id.root_view).getWidth() / 2.0F);
		}
		return centerX;
	}

	private float getCenterY() {
		if (centerY <= 0.0F) {
			centerY = (findViewById(R.id.hour_hand).getHeight() / 2.0F);
		}
		return centerY;
	}

	/**
	 * The first frame always refreshes the real time, whatever state was left from before the
	 * pause.
	 */
	private void markResumed() {
		resumed = true;
		requestState = LockRequest.RequestUpdateTime.ordinal();
		scheduleUiUpdate();
	}

	private void markPaused() {
		resumed = false;
	}


	/**
	 * A previousAlarmAngle of 0 or more animates the pin from there and reschedules the alarm. A
	 * negative value only follows a drag, without scheduling. The digits show the rounded dial
	 * reading as a morning time: 37 gives hour floor(37/5) = 7 and minute (37 % 5) * 12 = 24.
	 */
	void setTime(float alarmMinutes, float previousAlarmAngle) {
		if (previousAlarmAngle >= 0) {
			rotateAlarmHand(alarmMinutes, previousAlarmAngle);
			alarmAngle = alarmMinutes;
			scheduleAlarm();
		} else if (alarmAngle == alarmMinutes) {
			refreshDisplay();
		} else {
			rotateAlarmHand(alarmMinutes, -1);
			alarmAngle = alarmMinutes;
		}
		alarmMinutes = Math.round(alarmMinutes);
		getDisplayTime().am = true;
		getDisplayTime().hour = (float) Math.floor(alarmMinutes / 5);
		getDisplayTime().minute = (alarmMinutes % 5.0F * 12.0F);
		showTime(getDisplayTime());
	}

	/**
	 * Only digits that changed get a new image. The tick sound (1) plays only when the sound
	 * indicator is on, the user is in edit mode and a hand is being dragged.
	 */
	void setDigits(int hourTens, int hourOnes, int minuteTens, int minuteOnes) {
		boolean changed = false;

		if (hourTens != hourTensDigit) {
			setDigitImage((ImageView) findViewById(R.id.hour_tens_digit), hourTens);
			hourTensDigit = hourTens;
			changed = true;
		}
		if (hourOnes != hourOnesDigit) {
			setDigitImage((ImageView) findViewById(R.id.hour_ones_digit), hourOnes);
			hourOnesDigit = hourOnes;
			changed = true;
		}
		if (minuteTens != minuteTensDigit) {
			setDigitImage((ImageView) findViewById(R.id.minute_tens_digit), minuteTens);
			minuteTensDigit = minuteTens;
			changed = true;
		}
		if (minuteOnes != minuteOnesDigit) {
			setDigitImage((ImageView) findViewById(R.id.minute_ones_digit), minuteOnes);
			minuteOnesDigit = minuteOnes;
			changed = true;
		}

		if ((changed) && (animateDigits) && (timeEditMode) && (requestState == LockRequest.RequestCurrentTimeMoving.ordinal())) {
			playSound(1);
		}
	}

	/**
	 * The bitmap is written to the files directory in the background. The context argument is not
	 * used.
	 */
	void saveWallpaper(Context context, Bitmap bitmap) {
		new SaveWallpaperTask(bitmap).execute(new Void[0]);
	}

	/**
	 * The index must be 0 to 9, because it selects from the ten digit drawables.
	 */
	void setDigitImage(ImageView digitView, int index) {
		digitView.setImageDrawable(getDigitDrawables()[index]);
	}

	/**
	 * A rounded hour of 12 in the morning becomes 0, and a minute that rounds to 60 becomes 0.
	 * Example: 7.4 in the afternoon rounds to 7, plus 12 gives 19, shown as digits 1 and 9.
	 */
	void showTime(TimeValue timeToShow) {
		int hourRound = Math.round(timeToShow.hour);
		int hour24 = hourRound + (timeToShow.am ? 0 : 12);
		if ((timeToShow.am) && (hour24 > 11)) {
			hour24 -= 12;
		}
		int minuteRound = Math.round(timeToShow.minute);
		if (minuteRound > 59) {
			minuteRound -= 60;
		}
		setDigits(hour24 / 10, hour24 % 10, minuteRound / 10, minuteRound % 10);
	}

	/**
	 * savedTime is compared with the target to decide whether anything has to move. If nothing
	 * changed it only keeps the frame loop going. Otherwise it animates and records the target as
	 * the new savedTime.
	 */
	void animateToTime(TimeValue targetTime, TimeValue previousTime) {
		if (targetTime == null) {
			return;
		}
		if (previousTime == null) {
			if (getSavedTime().sameAs(targetTime)) {
				refreshDisplay();
			} else {
				animateHands(targetTime, null);
				getSavedTime().copyFrom(targetTime);
			}
		} else if ((getSavedTime().sameAs(targetTime)) && (targetTime.sameAs(previousTime))) {
			refreshDisplay();
		} else {
			animateHands(targetTime, previousTime);
			getSavedTime().copyFrom(targetTime);
		}
	}

	/**
	 * Every animation end and every no-change frame comes back here, so this is the loop that
	 * keeps UiUpdater running.
	 */
	void refreshDisplay() {
		// The update reschedules itself through here: about one frame later, as an immediate
		// post would keep the message queue from ever going idle.
		findViewById(R.id.root_view).postDelayed(delayedUpdate, 16L);
	}

	private final Runnable delayedUpdate = new Runnable() {
		@Override
		public void run() {
			scheduleUiUpdate();
		}
	};

	void setBlinking(boolean shouldBlink) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			toggleBlink(shouldBlink);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			toggleBlinkAlt(shouldBlink);
		} else {
			toggleBlinkModern(shouldBlink);
		}
	}

	/**
	 * Every branch ends in rotateAlarmHandPlain.
	 */
	void rotateAlarmHand(float targetMinutes, float previousMinutes) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			rotateAlarmHandPlain(targetMinutes, previousMinutes);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			rotateAlarmHandLegacy(targetMinutes, previousMinutes);
		} else {
			rotateAlarmHandNew(targetMinutes, previousMinutes);
		}
	}

	/**
	 * Every branch ends in animateHandsSimple. The digit display is updated right away, before the
	 * hands finish moving.
	 */
	void animateHands(TimeValue targetTime, TimeValue previousTime) {
		if (targetTime == null) {
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			animateHandsSimple(targetTime, previousTime);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			animateHandsCompat(targetTime, previousTime);
		} else {
			animateHandsModern(targetTime, previousTime);
		}
		showTime(targetTime);
	}
	/**
	 * Fades the noon indicator in and out forever, 400 ms each way, until clearAnimation stops it.
	 */
	void toggleBlink(boolean enable) {
		if (enable) {
			Animation blink = new AlphaAnimation(1.0F, 0.0F);
			blink.setRepeatMode(Animation.REVERSE);
			blink.setRepeatCount(Animation.INFINITE);
			blink.setDuration(400L);
			findViewById(R.id.noon_indicator).startAnimation(blink);
		} else {
			findViewById(R.id.noon_indicator).clearAnimation();
		}
	}
	/**
	 * The same 90-degree offset is added to start and end angles, so it never changes how far a
	 * hand turns. With no previous time, or the same time, start equals end and the duration is 0,
	 * so the hands jump into place. Otherwise they sweep over 300 ms.
	 */
	void animateHandsSimple(TimeValue targetTime, TimeValue previousTime) {
		if (targetTime == null) {
			return;
		}
		float secondOffset = 90.0F;
		float minuteOffset = 90.0F;
		float hourOffset = 90.0F;
		float secondAngle = 90.0F + ClockAngles.secondHandDegrees(targetTime.second);
		float minuteAngle = 90.0F + ClockAngles.minuteHandDegreesForMinutes(targetTime.minute);
		float hourAngle = 90.0F + ClockAngles.hourHandDegreesForHour(targetTime.hour);
		int duration = 0;
		if (targetTime.fine) {
			minuteAngle = 90.0F + ClockAngles.minuteHandDegrees(targetTime.minute, targetTime.second);
			hourAngle = 90.0F + ClockAngles.hourHandDegrees(targetTime.hour, targetTime.minute);
		}
		if ((previousTime == null) || (previousTime.sameAs(targetTime))) {
			secondOffset = secondAngle;
			minuteOffset = minuteAngle;
			hourOffset = hourAngle;
		} else {
			secondOffset = 90.0F + previousTime.second * 6.0F;
			minuteOffset = 90.0F + previousTime.minute * 6.0F;
			// The hour hand moves 30 degrees per hour, 5 minute marks of 6 degrees each.
			hourOffset = 90.0F + previousTime.hour * 5.0F * 6.0F;
			// With fine set, the hand also moves between marks: a minute hand at 10 with second 30
			// gets an extra 3 degrees.
			if (previousTime.fine) {
				minuteOffset += previousTime.second / 60.0F * 6.0F;
				hourOffset += previousTime.minute / 60.0F * 5.0F * 6.0F;
			}
			duration = 300;
		}
		Animation secondAnim = createAngleAnimation(secondOffset, secondAngle, getCenterX(), getCenterY(), duration);
		Animation minuteAnim = createAngleAnimation(minuteOffset, minuteAngle, getCenterX(), getCenterY(), duration);
		Animation hourAnim = createAngleAnimation(hourOffset, hourAngle, getCenterX(), getCenterY(), duration);
		// Only the hour animation gets the listener, so the next frame is posted once per sweep,
		// not three times.
		hourAnim.setAnimationListener(animationEndListener);

		View secondHand = findViewById(R.id.second_hand);
		// A second hand that is GONE is skipped, which keeps it hidden while the alarm pin is in
		// use.
		if (secondHand.getVisibility() != View.GONE) {
			secondHand.startAnimation(secondAnim);
		}
		findViewById(R.id.minute_hand).startAnimation(minuteAnim);
		findViewById(R.id.hour_hand).startAnimation(hourAnim);
	}
	/**
	 * A clock reading with hour 0 to 11 and a separate am flag. fine means the minute and hour
	 * hands also move by the seconds and minutes below them.
	 */
	static class TimeValue {
		public float hour;
		public float minute;
		public float second;
		public boolean am;
		public boolean fine;

		void setFromCalendar(Calendar calendar, boolean couldBefine) {
			hour = (calendar.get(Calendar.HOUR));
			minute = (calendar.get(Calendar.MINUTE));
			second = (calendar.get(Calendar.SECOND));
			am = (calendar.get(Calendar.AM_PM) == Calendar.AM);
			fine = (couldBefine);
		}

		void copyFrom(TimeValue other) {
			hour = other.hour;
			minute = other.minute;
			second = other.second;
			am = other.am;
			fine = other.fine;
		}

		/**
		 * Exact float comparison, so a dragged hour of 3.2 does not match a snapped hour of 3.
		 */
		boolean sameAs(TimeValue other) {
			return (hour == other.hour) && (minute == other.minute) && (second == other.second) && (am == other.am) && (fine == other.fine);
		}
	}

	/**
	 * Used only through its ordinal, stored in requestState. UiUpdater turns it back into a
	 * constant with values(), so the constant order must match every stored ordinal.
	 */
	enum LockRequest {
		Nothing,
		RequestUpdateTime,
		RequestZeroTimeAnimation,
		RequestCurrentTimeMoving,
		RequestCurrentTimeTouchUp,
		RequestCurrentAlarmMoving,
		RequestCurrentAlarmTouchUp,
		Finish,
		RESET
	}

	class EmptyDialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// NOP
		}
	}
	/**
	 * Bound to the input button. The first tap starts entering a time, and the second checks it.
	 */
	class TimeEditClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			toggleTimeEdit();
		}
	}


	// Alarm Hand

	private void rotateAlarmHandPlain(float targetMinutes, float previousMinutes) {
		// The pin's new position is the end of the rotation. When a previous position of 0 or more
		// is given, the pin sweeps from there over 300 ms; otherwise it jumps.
		int duration = 0;
		float previousAngle = 90.0F + ClockAngles.minuteHandDegreesForMinutes(targetMinutes);
		float targetAngle = previousAngle;
		if (previousMinutes >= 0) {
			targetAngle = 90.0F + ClockAngles.minuteHandDegreesForMinutes(previousMinutes);
			duration = 300;
		}
		Animation minuteAnim = createAngleAnimation(targetAngle, previousAngle, getCenterX(), getCenterY(), duration);


        minuteAnim.setAnimationListener(animationEndListener);

		// The pin animates only when it is not GONE, so turning the alarm off also stops it
		// moving.
		View alarmHand = findViewById(R.id.minute_hand_pin);
		if (alarmHand.getVisibility() != View.GONE) {
			alarmHand.startAnimation(minuteAnim);
		}
	}

	private void rotateAlarmHandLegacy(float targetMinutes, float previousMinutes) {
		rotateAlarmHandPlain(targetMinutes, previousMinutes);
	}

	private void rotateAlarmHandNew(float targetMinutes, float previousMinutes) {
		rotateAlarmHandPlain(targetMinutes, previousMinutes);
	}


	void animateHandsCompat(TimeValue targetTime, TimeValue previousTime) {
		animateHandsSimple(targetTime, previousTime);
	}

	void animateHandsModern(TimeValue targetTime, TimeValue previousTime) {
		animateHandsSimple(targetTime, previousTime);
	}

	void toggleBlinkAlt(boolean on) {
		toggleBlink(on);
	}

	void toggleBlinkModern(boolean on) {
		toggleBlink(on);
	}



	/**
	 * Returns degrees clockwise from 12 o'clock, with screen y growing downward. Points on an axis
	 * map straight to 0, 90, 180 or 270. Example: offset (10, -10), up and to the right, gives
	 * atan(1) = 45. Offset (-10, 10), down and to the left, gives 45 + 180 = 225.
	 */
	private static float touchAngle(float x, float y) {
		float angle = 0.0F;
		if ((x == 0.0F) || (y == 0.0F)) {
			if (x == 0.0F) {
				angle = y > 0.0F ? 180.0F : 0.0F;
			} else {
				angle = x < 0.0F ? 270.0F : 90.0F;
			}
		} else if ((x > 0.0F) && (y > 0.0F)) {
			angle = (float) Math.toDegrees(Math.atan(y / x)) + 90.0F;
		} else if ((x > 0.0F) && (y < 0.0F)) {
			angle = (float) Math.toDegrees(Math.atan(x / -y));
		} else if ((x < 0.0F) && (y > 0.0F)) {
			angle = (float) Math.toDegrees(Math.atan(-x / y)) + 180.0F;
		} else {
			angle = (float) Math.toDegrees(Math.atan(-y / -x)) + 270.0F;
		}
		return angle;
	}

	/**
	 * A press grabs a hand only within 15 degrees of it. In edit mode the nearer of the hour and
	 * minute hands wins. Moves and release apply the finger's turn to the grabbed hand's angle.
	 */
	class DialTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			boolean consumed = false;
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				// the dial is square, so its half width serves for both axes
				float offsetX = event.getX() - getCenterX();
				float offsetY = event.getY() - getCenterX();
				float angle = touchAngle(offsetX, offsetY);
				touchStartAngle = (angle);
				if (timeEditMode) {
					float hourAngle = ClockAngles.hourHandDegreesForHour(getSavedTime().hour);
					float minuteAngle = ClockAngles.minuteHandDegreesForMinutes(getSavedTime().minute);
					// The second term covers the wrap past 12: a hand at 5 degrees and a touch at
					// 355 give 10, not 350.
					float hourDistance = Math.min(Math.abs(hourAngle - angle), Math.abs(hourAngle - angle + 360.0F));
					float minuteDistance = Math.min(Math.abs(minuteAngle - angle), Math.abs(minuteAngle - angle + 360.0F));
					if (hourDistance < minuteDistance) {
						if (hourDistance <= 15.0F) {
							hourHandSelected = true;
							handOffset = hourAngle;
							consumed = true;
						}
					} else if (minuteDistance <= 15.0F) {
						hourHandSelected = false;
						handOffset = minuteAngle;
						consumed = true;
						// Grabbing the minute hand in edit mode cancels any scheduled alarm.
						setAlarmAt(0L);
					}
					if (consumed) {
						// A dragged time has no seconds. Clearing fine stops the hands from
						// drifting with the seconds.
						getSavedTime().fine = false;
						getDisplayTime().copyFrom(getSavedTime());
						setRequestState(LockRequest.RequestCurrentTimeMoving.ordinal());
					}
				} else if (alarmOn) {
					float saveMinuteAngle = ClockAngles.minuteHandDegreesForMinutes(alarmAngle);
					float alarmDistance = Math.min(Math.abs(saveMinuteAngle - angle), Math.abs(saveMinuteAngle - angle + 360.0F));
					if (alarmDistance <= 15.0F) {
						setBlinking(false);
						consumed = true;
						handOffset = saveMinuteAngle;
						alarmAngleDraft = alarmAngle;
						setRequestState(LockRequest.RequestCurrentAlarmMoving.ordinal());
					}
				}
			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				float offsetX = event.getX() - getCenterX();
				float offsetY = event.getY() - getCenterX();
				float angle = touchAngle(offsetX, offsetY);
				// Example: press at 100 degrees on a hand at 90, finger now at 130, gives a
				// rotation of 120. The loops then bring it into the range 0 up to 360.
				float rotation = angle - touchStartAngle + handOffset;
				while (rotation < 0.0F) {
					rotation = (float) (rotation + 360.0D);
				}
				while (rotation >= 360.0F) {
					rotation = (float) (rotation - 360.0D);
				}
				if (timeEditMode) {
					if (hourHandSelected) {
						getDisplayTime().hour = ClockAngles.hoursFromDegrees(rotation);
					} else {
						getDisplayTime().minute = ClockAngles.minutesFromDegrees(rotation);
					}
				} else if (alarmOn) {
					// Only the draft changes during a drag. The UiUpdater frames draw it.
					alarmAngleDraft = ClockAngles.minutesFromDegrees(rotation);
				}
				consumed = true;
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				float offsetX = event.getX() - getCenterX();
				float offsetY = event.getY() - getCenterX();
				float angle = touchAngle(offsetX, offsetY);
				float rotation = angle - touchStartAngle + handOffset;
				while (rotation < 0.0F) {
					rotation = (float) (rotation + 360.0D);
				}
				while (rotation >= 360.0F) {
					rotation = (float) (rotation - 360.0D);
				}

				if (timeEditMode) {
					if (hourHandSelected) {
						// The release writes into savedTime, the value that verifyPasscode later
						// hashes.
						getSavedTime().hour = ClockAngles.hoursFromDegrees(rotation);
					} else {
						getSavedTime().minute = ClockAngles.minutesFromDegrees(rotation);
					}
					setRequestState(LockRequest.RequestCurrentTimeTouchUp.ordinal());
				} else if (alarmOn) {
					// Stored unrounded here. The AlarmTouchUp frame rounds it and reschedules the
					// alarm.
					alarmAngle = ClockAngles.minutesFromDegrees(rotation);
					setRequestState(LockRequest.RequestCurrentAlarmTouchUp.ordinal());
					setBlinking(true);
				}
				consumed = true;
			}
			return consumed;
		}
	}


	/**
	 * Each run first refreshes the lockout countdown, then does the action for the ordinal
	 * captured when it was posted.
	 */
	class UiUpdater implements Runnable {
		int actionOrdinal;

		@Override
		public void run() {
			updateCountdown();
			LockRequest action = LockRequest.values()[actionOrdinal];
			switch (action) {
			case RequestUpdateTime:
				getNowTime().setFromCalendar(Calendar.getInstance(), true);
				animateToTime(getNowTime(), null);
				break;
			case RequestZeroTimeAnimation:
				// Unlock and reset wait until this zero sweep has been started. They are set as
				// the next request and passcodeResult is reset to -1 so each fires only once.
				if ((!timeEditMode) && (passcodeResult > 0)) {
					passcodeResult = -1;
					setRequestState(LockRequest.Finish.ordinal());
				}
				if ((!timeEditMode) && (passcodeResult == -2)) {
					passcodeResult = -1;
					setRequestState(LockRequest.RESET.ordinal());
				}
				animateToTime(getZeroTime(), getSavedTime());
				break;
			case RequestCurrentTimeMoving:
				animateToTime(getDisplayTime(), null);
				break;
			case RequestCurrentTimeTouchUp:
				TimeValue snapTime = getDisplayTime();
				// Snaps to whole units, with 12 wrapping to 0 and 60 to 0. animateToTime then
				// saves the snapped value, which the copy below brings back into displayTime.
				snapTime.hour = Math.round(snapTime.hour);
				if (snapTime.hour > 11.0F) {
					snapTime.hour -= 12.0F;
				}
				snapTime.minute = Math.round(snapTime.minute);
				if (snapTime.minute > 59.0F) {
					snapTime.minute -= 60.0F;
				}
				animateToTime(snapTime, getSavedTime());
				setRequestState(LockRequest.RequestCurrentTimeMoving.ordinal());
				getDisplayTime().copyFrom(getSavedTime());
				break;
			case RequestCurrentAlarmMoving:
				setTime(alarmAngleDraft, -1.0F);
				break;
			case RequestCurrentAlarmTouchUp:
				// Rounds the draft to a whole minute mark, with 60 wrapping to 0. Passing the old
				// alarmAngle makes setTime animate, store and reschedule.
				int minutesOffset = Math.round(alarmAngleDraft);
				if (minutesOffset > 59) {
					minutesOffset -= 60;
				}
				setTime(minutesOffset, alarmAngle);
				setRequestState(LockRequest.RequestUpdateTime.ordinal());
				break;
			case Finish:
				onUnlockSuccess();
				break;
			case RESET:
				openResetScreen();
				break;
			default:
				break;
			}
		}
		public void setActionOrdinal(int requestState) {
			this.actionOrdinal = requestState;
		}
	}
	class SaveWallpaperTask extends AsyncTask<Void, Void, Void> {
		private final Bitmap bitmap;

		SaveWallpaperTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		protected Void saveBitmap(Void... params) {
			FileOutputStream out = null;
			try {
				// Same path that onCreate checks before creating a default wallpaper.
				out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return saveBitmap(params);
		}
	}

	/**
	 * The padding is the shorter screen side in tenths of an inch: 1080 px at 480 dpi gives
	 * floor(22.5) = 22 px. Sizes are scaled from a 640-unit design: (1080 - 44) / 640 = 1.61875,
	 * so the 90-unit clock becomes 145 px.
	 */
	public static void layoutViews(Activity activity) {
		int statusBarId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int statusBarHeight = 0;
		if (statusBarId > 0) {
			statusBarHeight = activity.getResources().getDimensionPixelSize(statusBarId);
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		float s;
		if (dm.widthPixels < dm.heightPixels) {
			s = (float) Math.floor(dm.widthPixels * 1.0F / dm.densityDpi * 10.0F);
		} else {
			s = (float) Math.floor(dm.heightPixels * 1.0F / dm.densityDpi * 10.0F);
		}
		setViewPadding(activity.findViewById(R.id.main_layout), s, s, s, s);

		float ratio;
		if (dm.widthPixels < dm.heightPixels) {
			ratio = (dm.widthPixels - s * 2.0F) / 640.0F;
		} else {
			// In landscape the status bar is taken off the height as well.
			ratio = (dm.heightPixels - s * 2.0F - statusBarHeight) / 640.0F;
		}
		setViewSize(activity.findViewById(R.id.clock_hands), 90.0F * ratio, 90.0F * ratio);
		setViewSize(activity.findViewById(R.id.input_image_view), 90.0F * ratio, 90.0F * ratio);
		setViewMargins(activity.findViewById(R.id.time_digits_layout), 20.0F * ratio, 0.0F, 0.0F, 0.0F);

		float digitWidth = 47.0F * ratio;
		float digitHeight = 63.0F * ratio;
		setViewSize(activity.findViewById(R.id.noon_indicator), 24.0F * ratio, 70.0F * ratio);
		setViewSize(activity.findViewById(R.id.hour_tens_digit), digitWidth, digitHeight);
		setViewSize(activity.findViewById(R.id.hour_ones_digit), digitWidth, digitHeight);
		setViewSize(activity.findViewById(R.id.minute_tens_digit), digitWidth, digitHeight);
		setViewSize(activity.findViewById(R.id.minute_ones_digit), digitWidth, digitHeight);
	}

	/**
	 * Values are cut to whole pixels, not rounded.
	 */
	public static void setViewSize(View view, float dpWidth, float dpHeight) {
		ViewGroup.LayoutParams params = view.getLayoutParams();

		params.width = ((int) dpWidth);
		params.height = ((int) dpHeight);
		view.setLayoutParams(params);
	}

	public static void setViewPadding(View view, float left, float top, float right, float bottom) {
		view.setPadding((int) left, (int) top, (int) right, (int) bottom);
	}

	/**
	 * Arguments come in the order top, left, bottom, right. The view's parent must use margin
	 * layout params, or the cast fails.
	 */
	public static void setViewMargins(View view, float top, float left, float bottom, float right) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		params.topMargin = ((int) top);
		params.leftMargin = ((int) left);
		params.bottomMargin = ((int) bottom);
		params.rightMargin = ((int) right);
		view.setLayoutParams(params);
	}

	protected void onPasscodeChanged() {
		// NOP
	}

	/**
	 * Each DAO is opened in its own try, so one failure does not stop the others from being
	 * opened, cleaned or closed. Any DAO whose constructor failed reaches cleanAll as null.
	 */
	class InitStorageTask extends AsyncTask<Void, Void, Integer> {
		protected Integer initStorage(Void... params) {
			ContentsDao contentsDao = null;
			FolderDao folderDao = null;
			NoteDao noteDao = null;
			VoiceMemoDao voiceMemoDao = null;
			try {
				contentsDao = new ContentsDao(getApplicationContext());
				contentsDao.open();
			} catch (Exception e) {
			}
			try {
				folderDao = new FolderDao(getApplicationContext());
				folderDao.open();
			} catch (Exception e) {
			}
			try {
				noteDao = new NoteDao(getApplicationContext());
				noteDao.open();
			} catch (Exception e) {
			}
			try {
				voiceMemoDao = new VoiceMemoDao(getApplicationContext());
				voiceMemoDao.open();
			} catch (Exception e) {
			}
			try {
				((TimeLockApplication) getApplication()).cleanAll(contentsDao, folderDao, noteDao, voiceMemoDao);
			} catch (Exception e) {
			}
			try {
				contentsDao.close();
			} catch (Exception e) {
			}
			try {
				folderDao.close();
			} catch (Exception e) {
			}
			try {
				noteDao.close();
			} catch (Exception e) {
			}
			try {
				voiceMemoDao.close();
			} catch (Exception e) {
			}
			// Always 0, whatever failed.
			return Integer.valueOf(0);
		}

		/**
		 * Runs on the main thread after the cleanup. It does nothing here.
		 */
		protected void onInitDone(Integer result) {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return initStorage(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onInitDone(result);
		}
	}

	public static void savePasscode(TimeLockApplication app, String password) {
		// commit writes synchronously, so the passcode is stored before the following storage wipe
		// starts.
		app.getSharedPreferences("passcode", Context.MODE_PRIVATE).edit().putString("storedPassword", password).commit();
	}

	private void updateViewVisibility(boolean visible, View view) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			hideView(visible, view);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			hideViewAlt(visible, view);
		} else {
			hideViewAlt2(visible, view);
		}
	}
	/**
	 * Passing false clears the view's animation and makes it GONE. The hand animation methods then
	 * skip it.
	 */
	private void hideView(boolean visible, View view) {
		if (visible) {
			view.setVisibility(View.INVISIBLE);
		} else {
			view.clearAnimation();
			view.setVisibility(View.GONE);
		}
	}

	private void hideViewAlt(boolean visible, View view) {
		hideView(visible, view);
	}

	private void hideViewAlt2(boolean visible, View view) {
		hideView(visible, view);
	}
	/**
	 * Only calls updateHint when the state changes. updateCountdown calls this on every frame.
	 */
	private void setHintShown(boolean shown) {
		if (shown != hintShown) {
			updateHint(shown);
		}
	}
	/**
	 * While the hint shows, the input button is disabled so no time can be entered during a
	 * lockout. The countdown fills in the empty text on the next frame.
	 */
	private void updateHint(boolean shown) {
		hintShown = shown;
		ImageView inputButton = (ImageView) findViewById(R.id.input_image_view);
		if (shown) {
			TextView hintText = (TextView) findViewById(R.id.input_hint_text);
			hintText.setText("");
			hintText.setVisibility(View.VISIBLE);
			inputButton.setEnabled(false);
		} else {
			findViewById(R.id.input_hint_text).setVisibility(View.GONE);
			inputButton.setEnabled(true);
		}
	}

	/**
	 * Changes the second-hand view.
	 */
	private void setHourHandVisible(boolean visible) {
		updateViewVisibility(visible, findViewById(R.id.second_hand));
	}

	/**
	 * Changes the alarm pin view.
	 */
	private void setMinuteHandVisible(boolean visible) {
		updateViewVisibility(visible, findViewById(R.id.minute_hand_pin));
	}

	/**
	 * Hashes the entered hands. In setup, a first entry (0) is kept and must be repeated. A match
	 * stores it (1), and a mismatch clears it (0). Otherwise a match with the stored hash gives 1,
	 * a mismatch at exactly 10:10 gives -2, and any other mismatch gives -1.
	 */
	protected void verifyPasscode() {
		if (System.currentTimeMillis() < lockoutUntil) {
			passcodeResult = -1;
		} else {
			// The hands are snapped to whole values on release, so these casts lose nothing. The
			// hour is 0 to 11.
			savedHour = ((int) getSavedTime().hour);
			savedMinute = ((int) getSavedTime().minute);
			String currentPasscode = buildHashKey((int) getSavedTime().hour, (int) getSavedTime().minute);
			buildHashKey(resetHour, resetMinute);
			if (isNullOrEmpty(enteredPasscode)) {
				Toast.makeText(this, R.string.toast_passcode_retype, Toast.LENGTH_SHORT).show();
				enteredPasscode = currentPasscode;
				passcodeResult = 0;
			} else if (isNullOrEmpty(storedPasscode)) {
				if (currentPasscode.equals(enteredPasscode)) {
					Toast.makeText(this, R.string.toast_passcode_set, Toast.LENGTH_SHORT).show();
					storedPasscode = currentPasscode;
					passcodeResult = 1;
					((TimeLockApplication) getApplication()).setSavedTime(savedHour, savedMinute, storedPasscode);
					// The plain hour and minute kept here are what openResetScreen passes on.
					prefsEditor.putInt("hour", savedHour);
					prefsEditor.putInt("minute", savedMinute);
					prefsEditor.commit();
				} else {
					enteredPasscode = null;
					Toast.makeText(this, R.string.toast_passcode_retype_fail, Toast.LENGTH_SHORT).show();
					passcodeResult = 0;
				}
			} else if (currentPasscode.equals(storedPasscode)) {
				passcodeResult = 1;
				((TimeLockApplication) getApplication()).setSavedTime(savedHour, savedMinute, storedPasscode);
			} else {
				if ((savedHour == 10) && (savedMinute == 10)) {
					passcodeResult = -2;
				} else {
					passcodeResult = -1;
				}
			}
		}
	}

	protected void onUnlockSuccess() {
		openMainScreen();
	}

	/**
	 * Passes the unlocking hour and minute, and plays sound 4 when sound-safe is enabled.
	 */
	private void openMainScreen() {
		Intent intent = new Intent(this, TimeMainActivity.class);
		intent.putExtra("intent_cache_passcode1", savedHour);
		intent.putExtra("intent_cache_passcode2", savedMinute);
		startActivity(intent);

		if (((TimeLockApplication) getApplication()).isSoundSafeEnabled()) {
			playSound(4);
		}
	}

	private void openResetScreen() {
		Intent intent = new Intent(this, TimeResetActivity.class);
		intent.putExtra("intent_cache_passcode1", prefs.getInt("hour", 0));
		intent.putExtra("intent_cache_passcode2", prefs.getInt("minute", 0));
		startActivity(intent);

		if (((TimeLockApplication) getApplication()).isSoundSafeEnabled()) {
			playSound(4);
		}
	}

	/**
	 * Built once and shared. It is the target of every zero sweep, so callers must not change it.
	 */
	TimeValue getZeroTime() {
		if (zeroTime == null) {
			zeroTime = new TimeValue();
			zeroTime.hour = 0;
			zeroTime.minute = 0;
			zeroTime.second = 0;
			zeroTime.am = true;
			zeroTime.fine = true;
		}
		return zeroTime;
	}

	/**
	 * Persisted by onPause and read back by onResume, so closing the screen does not reset them.
	 * failCount is cleared only by an unlock or a wipe.
	 */
	private int failCount;
	private int attemptCount;
	/**
	 * Wall-clock end of the current lockout in ms. A value of 0 or any past time means no lockout.
	 */
	private long lockoutUntil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		boolean adsEnabled = AdConfig.adsEnabled;
		AppLockUtils.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");

		AdConfig.privateDir = getFilesDir() + "/locker1762";
		AdConfig.currentPath = AdConfig.privateDir;
		AdConfig.externalDir = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);

		// The default value is three characters long. If the stored value is not exactly four, a
		// default wallpaper is created on first need.
		String savedKey = prefs.getString("password", "000");
		if (savedKey.length() != 4) {
			File wallpaperFile = new File(getFilesDir() + "/lock_bg.jpg");

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			if (!wallpaperFile.exists()) {
				saveWallpaper(this, AppLockUtils.decodeAssetBitmap(this, "bg/wallpaper1.png", dm.widthPixels, dm.heightPixels));
			}
		}
		// On first run, setting a password in another screen comes first. onActivityResult handles
		// its result.
		boolean isFirstTime = prefs.getBoolean("isFirstTime", true);
		if (isFirstTime) {
			Intent intent = new Intent(getApplicationContext(), TimeStartSetPasswordActivity.class);
			startActivityForResult(intent, setPasswordRequestCode);
		}
		// The layout is chosen by orientation and must be set before layoutViews, which looks up
		// its views.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (dm.widthPixels < dm.heightPixels) {
			setContentView(R.layout.alarm_dial);
		} else {
			setContentView(R.layout.alarm_dial_landscape);
		}
		layoutViews(this);
		bindButtons();

		findViewById(R.id.input_image_view).setOnClickListener(new TimeEditClickListener());
		findViewById(R.id.feedback_tv).setOnClickListener(new FeedbackClickListener(this));
		findViewById(R.id.privacy_tv).setOnClickListener(new PrivacyPolicyClickListener(this));
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Stops the frame loop before anything else is saved.
		markPaused();

		// The setup branch of onResume leaves storedPasscode null. It is turned into an empty
		// string before saving.
		if (isNullOrEmpty(storedPasscode)) {
			storedPasscode = "";
		}

		getSharedPreferences("alarm", MODE_PRIVATE).edit().putBoolean("alarmState", alarmOn).putFloat("alarmCurrentValue", alarmAngle).putInt("passwordFailCount", failCount)
				.putInt("passwordAttemptCount4Delay", attemptCount).putLong("passwordAttemptDate4Delay", lockoutUntil).commit();

		savePasscode((TimeLockApplication) getApplication(), storedPasscode);
		timeEditMode = false;
		setBlinking(false);
	}


	@Override
	protected void onResume() {
		super.onResume();
		((TimeLockApplication) getApplication()).clearTempFiles();
		((TimeLockApplication) getApplication()).resetTime();
		// Starts the frame loop. The requests set by the calls below take effect from the next
		// frame.
		markResumed();
		alarmOn = getSharedPreferences("alarm", MODE_PRIVATE).getBoolean("alarmState", false);
		alarmAngle = getSharedPreferences("alarm", MODE_PRIVATE).getFloat("alarmCurrentValue", 0.0F);
		updateAlarmUi();
		scheduleAlarm();

		storedPasscode = getSharedPreferences("passcode", MODE_PRIVATE).getString("storedPassword", "");
		failCount = getSharedPreferences("alarm", MODE_PRIVATE).getInt("passwordFailCount", 0);
		attemptCount = getSharedPreferences("alarm", MODE_PRIVATE).getInt("passwordAttemptCount4Delay", 0);
		lockoutUntil = getSharedPreferences("alarm", MODE_PRIVATE).getLong("passwordAttemptDate4Delay", 0L);
		TimeLockApplication app = (TimeLockApplication) getApplication();
		// With no passcode stored, the user goes straight into edit mode to set one. Both strings
		// start null so verifyPasscode runs its setup branches.
		if (isNullOrEmpty(storedPasscode)) {
			Toast.makeText(this, R.string.toast_passcode_setup, Toast.LENGTH_SHORT).show();
			enteredPasscode = null;
			storedPasscode = null;
			startTimeEdit();
		} else {
			// Setting the entered value to the stored one means verifyPasscode compares each entry
			// with the stored hash.
			enteredPasscode = storedPasscode;
			setBlinking(true);
			if (System.currentTimeMillis() < lockoutUntil) {
				updateHint(true);
			}
		}
		animateDigits = app.isSoundIndicatorEnabled();
	}

	/**
	 * Ignored during time entry, so the dial is not shared between the two modes. Turning the
	 * alarm off also removes notification 0.
	 */
	private void setAlarmEnabled(boolean enabled) {
		if (!timeEditMode) {
			if (!enabled) {
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
			}
			alarmOn = enabled;
			updateAlarmUi();
			scheduleAlarm();
		}
	}

	class AlarmToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			setAlarmEnabled(!alarmOn);
		}
	}

	int setPasswordRequestCode = 143;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// On success, first run is marked done and the app folders are created before the email
		// setup screen opens. Any other result closes this screen.
		if (requestCode == setPasswordRequestCode && resultCode == RESULT_OK) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isFirstTime", false);
			editor.commit();
			AppDialogs.createAppFolders(this);

			Intent intent = new Intent(getApplicationContext(), TimeSetEmailActivity.class);
			intent.putExtra("fromReset", true);
			startActivity(intent);
		} else if (requestCode == setPasswordRequestCode && resultCode != RESULT_OK) {
			Toast.makeText(AlarmDialActivity.this, "You have to set password to start Application", Toast.LENGTH_LONG).show();
			finish();

		}
	}


	/**
	 * Opens the user's mail composer for a feedback mail about the app.
	 */
	void sendFeedback() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
		startActivity(Intent.createChooser(intent, getString(R.string.feedback_chooser)));
	}

	/**
	 * The ten images are loaded once and reused by every setDigitImage call.
	 */
	Drawable[] getDigitDrawables() {
		if (digitDrawables == null) {
			digitDrawables = new Drawable[digitIcons.length];
			for (int i = 0; i < digitIcons.length; i++) {
				digitDrawables[i] = getResources().getDrawable(digitIcons[i]);
			}
		}
		return digitDrawables;
	}

}
