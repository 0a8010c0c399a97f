package timer.lock.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeMyAppLockService;

/**
 * Ends the "disable for N hours" pause set in the app-lock settings: clears "isFrozen" and starts
 * the lock again.
 */
public class TimeAlarmReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putBoolean("isFrozen", false).putBoolean("startApplock", true).commit();
		// The accessibility service reads "isFrozen" itself; otherwise the lock service runs.
		if (!prefs.getBoolean("isAccess", false)) {
			context.startService(new Intent(context, TimeMyAppLockService.class));
		}
		context.sendBroadcast(new Intent(AppLockUtils.ACTION_REFRESH));
	}
}
