/*
 * Mostly stateless helpers, plus static fields that callers fill and read across screens:
 * typeface, nightMode and the screen size. applyTheme must run before initOverlay for the overlay
 * to follow the setting, and typeface should be set before setupRootView or AppListAdapter.getView
 * reads it. The foreground package can be found two ways: from usage events or from running
 * processes.
 */
package velrezo.applock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import droid.bitmap.SampleSizeCalculator;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the vault and the app locker: the app font, the screen size, the lock
 * service's broadcasts, phone and foreground checks, launching apps and decoding bitmaps.
 */
public class AppLockUtils {
	/**
	 * Action names for the lock service's broadcasts, each prefixed with the app's own package.
	 */
	public static final String ACTION_REFRESH = "timer.lock.ui.action.REFRESH_LOCK";
	public static final String ACTION_STOP = "timer.lock.ui.action.STOP_LOCK";
	public static final String ACTION_UNLOCK = "timer.lock.ui.action.UNLOCK";
	/** Signature-level permission a sender of these broadcasts must hold (the app's own). */
	public static final String PERMISSION_LOCK_COMMAND = "timer.lock.ui.permission.LOCK_COMMAND";

	public static Typeface typeface;
	public static boolean nightMode;
	public static int screenWidth;
	public static int screenHeight;

	/** Sets the app font on every TextView of the tree. */
	public static void setupRootView(View view) {
		// Recurses depth-first, and views that are neither a TextView nor a ViewGroup are left
		// alone. Button and EditText extend TextView, so they get the font too.
		if (view instanceof TextView) {
			((TextView) view).setTypeface(typeface);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setupRootView(group.getChildAt(i));
			}
		}
	}

	/** Night mode follows the "isNightMode" setting. */
	public static void applyTheme(Activity activity) {
		// This only reads the setting into nightMode; nothing on screen changes until initOverlay
		// runs.
		nightMode = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isNightMode", false);
	}

	public static void initOverlay(View overlay) {
		// In day mode the overlay becomes transparent, but its visibility is left as it was.
		if (nightMode) {
			overlay.setVisibility(View.VISIBLE);
			overlay.setAlpha(1.0f);
		} else {
			overlay.setAlpha(0.0f);
		}
	}

	public static boolean isInCall(TelephonyManager telephonyManager) {
		// Both ringing and off-hook count as being in a call.
		return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(PowerManager powerManager) {
		return powerManager.isScreenOn();
	}

	/** The package in front: the last app moved to the foreground in the past minute. */
	public static String getForegroundPackage(UsageStatsManager usageStatsManager, Context context) {
		long now = System.currentTimeMillis();
		String top = "";
		// Events arrive in time order, so the last MOVE_TO_FOREGROUND in the window wins. If none
		// happened in the past minute, the result is an empty string.
		UsageEvents events = usageStatsManager.queryEvents(now - 60000, now);
		// A single Event object is reused and refilled by each getNextEvent call.
		UsageEvents.Event event = new UsageEvents.Event();
		while (events.hasNextEvent()) {
			events.getNextEvent(event);
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
				top = event.getPackageName();
			}
		}
		return top;
	}

	public static String getForegroundPackage(Context context) {
		List<String> packages = getForegroundPackages(context);
		// Only the first foreground package is returned; when several processes are in front, the
		// order from getRunningAppProcesses decides which.
		return packages.isEmpty() ? "" : packages.get(0);
	}

	/** The packages of the processes in the foreground, this app's own among them when it is in front. */
	public static List<String> getForegroundPackages(Context context) {
		ArrayList<String> packages = new ArrayList<String>();
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		// getRunningAppProcesses can return null, which gives an empty list.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					// When a process has no package list, its process name is used in its place.
					if (process.pkgList == null) {
						packages.add(process.processName);
					} else {
						for (String name : process.pkgList) {
							packages.add(name);
						}
					}
				}
			}
		}
		return packages;
	}

	/** Opens the app of the package; a missing package opens nothing. */
	public static void launchPackage(Context context, PackageManager packageManager, String packageName) {
		// A null name, or a package with no launcher entry, leaves intent null, so nothing starts.
		Intent intent = packageName == null ? null : packageManager.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			// NEW_TASK lets a context that is not an activity, such as a service, start the app.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static void scanMediaFile(Context context, File file, String mimeType) {
		// Scanning the path lets the media store update its entry for that file, for example after
		// the file was moved away. No completion callback is passed.
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
				new String[] { mimeType }, null);
	}

	public static boolean isAccessibilityEnabled(Context context) {
		String services = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		// A substring check for "package/fully.qualified.ServiceName" in the colon-separated list
		// of enabled services.
		return services != null && services.contains(context.getPackageName() + "/"
				+ WindowChangeDetectingService.class.getName());
	}

	public static float dpToPx(float dp, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	/** A text size in sp that grows with the screen's density. */
	public static float scaledTextSize(int size, Context context) {
		// For example, 14 at density 2.0 gives 28.
		return size * context.getResources().getDisplayMetrics().density;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
		return SampleSizeCalculator.calculateInSampleSize(options, width, height);
	}

	public static Bitmap decodeAssetBitmap(Context context, String name, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size into options and decodes no pixels.
			options.inJustDecodeBounds = true;
			InputStream in = context.getAssets().open(name);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			// The sample size is computed from those bounds and the requested width and height.
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			in = context.getAssets().open(name);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			// A missing asset or any decode failure returns null.
			return null;
		}
	}

	/**
	 * Same two-pass decode, but from a file path and with no catch, so callers get null from
	 * BitmapFactory when the file cannot be decoded.
	 */
	public static Bitmap decodeFileBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
