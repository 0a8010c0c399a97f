/*
 * Reacts to Wi-Fi and Bluetooth state broadcasts when the wifiLock or btLock preference is on.
 * Each time a radio is seen off, a "wifiDisabled" or "btDisabled" flag is set to true in
 * preferences. When a radio comes on while its flag is true, the receiver switches it off and
 * posts a check for one second later. If the radio is still off then, the check opens the pattern
 * lock through launchLock or TimeAppLockActivity, and an extra names the radio. The context from
 * onReceive is kept in a field because launchLock and both runnables use it after onReceive has
 * returned.
 */
package timer.lock.ui;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import droid.applock.lockpattern.TimeLockPatternActivity;

import velrezo.applock.TimeAppLockActivity;

public class WifiBluetoothReceiver extends BroadcastReceiver {
	String tag = getClass().getSimpleName();
	/**
	 * Set on each onReceive and read later by launchLock and the posted runnables.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = prefs.edit();
		boolean wifiLock = prefs.getBoolean("wifiLock", false);
		boolean btLock = prefs.getBoolean("btLock", false);
		if (intent.getAction().equalsIgnoreCase(
				WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			if (wifiLock) {
				// The UNKNOWN default matches neither case, so the broadcast is then ignored.
				int wifiState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLED:
					editor.putBoolean("wifiDisabled", true);
					editor.commit();
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					WifiManager wifiManager = (WifiManager) this.context
							.getSystemService(Context.WIFI_SERVICE);
					// A missing flag counts as true, so the radio is switched off again even if it
					// was never seen off.
					if (prefs.getBoolean("wifiDisabled", true)) {
						wifiManager.setWifiEnabled(false);
						// onReceive runs on the main thread by default, so the check is posted to
						// the main looper.
						Handler handler = new Handler();
						handler.postDelayed(new WifiCheckRunnable(wifiManager,
								prefs), 1000);
					}
					break;
				}
			}

		} 
		else if (intent.getAction().equalsIgnoreCase(
				BluetoothAdapter.ACTION_STATE_CHANGED)) {
			if (btLock) {
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR)) {
				case BluetoothAdapter.STATE_OFF:
					editor.putBoolean("btDisabled", true);
					editor.commit();
					break;

				// Reacts to TURNING_ON rather than ON, so the adapter is disabled before it is
				// fully on; the check is posted even when btDisabled is false.
				case BluetoothAdapter.STATE_TURNING_ON:
					BluetoothAdapter adapter = BluetoothAdapter
							.getDefaultAdapter();
					if (prefs.getBoolean("btDisabled", true)) {
						adapter.disable();
					}
					Handler handler = new Handler();
					handler.postDelayed(new BtCheckRunnable(adapter, prefs),
							1000);
					break;
				}
			}
		}

		
	}

	private void launchLock(SharedPreferences prefs, String packName) {
		// The forgot-pattern route opens TimeResetActivity with isFromReset; FLAG_CANCEL_CURRENT
		// replaces any earlier PendingIntent with request code 12345.
		Intent intent = new Intent(context, TimeResetActivity.class);
		intent.putExtra("isFromReset", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 12345,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Start lock
		Intent lockIntent = new Intent(
				TimeLockPatternActivity.comparePatternAction, null, context,
				TimeLockPatternActivity.class);
		lockIntent.putExtra("packName", packName);
		lockIntent.putExtra("isStealthMode",
				prefs.getBoolean("stealthMode", false));
		lockIntent.putExtra("isFromLock", true);
		// "com.wifi" marks a Wi-Fi lock; any other packName is treated as Bluetooth.
		if (packName.equals("com.wifi")) {
			lockIntent.putExtra("wifiLock", true);
		} else {
			lockIntent.putExtra("btLock", true);
		}
		// NEW_TASK is required because a receiver context is not an activity.
		lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		lockIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		lockIntent.putExtra(
				TimeLockPatternActivity.extraPendingIntentForgotPattern,
				pendingIntent);
		context.startActivity(lockIntent);
	}

	class WifiCheckRunnable implements Runnable {
		private final SharedPreferences prefs;
		private final WifiManager wifiManager;

		WifiCheckRunnable(WifiManager wifiManager, SharedPreferences prefs) {
			this.wifiManager = wifiManager;
			this.prefs = prefs;
		}

		@Override
		public void run() {
			if (!wifiManager.isWifiEnabled()) {
				// isPattern chooses the pattern lock; otherwise TimeAppLockActivity opens with the
				// wifiLock extra.
				if (prefs.getBoolean("isPattern", false)) {
					launchLock(prefs, "com.wifi");
				} else {
					Intent intent = new Intent(context,
							TimeAppLockActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("wifiLock", true);
					context.startActivity(intent);
				}
			}
		}

	}

	class BtCheckRunnable implements Runnable {
		private final SharedPreferences prefs;
		private final BluetoothAdapter adapter;

		BtCheckRunnable(BluetoothAdapter adapter, SharedPreferences prefs) {
			this.adapter = adapter;
			this.prefs = prefs;
		}

		@Override
		public void run() {
			if (!adapter.isEnabled()) {
				// Same choice as for Wi-Fi, but with "com.bt" and the btLock extra.
				if (prefs.getBoolean("isPattern", false)) {
					launchLock(prefs, "com.bt");
				} else {
					Intent intent = new Intent(context,
							TimeAppLockActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("btLock", true);
					context.startActivity(intent);
				}
			}
		}

	}

}
