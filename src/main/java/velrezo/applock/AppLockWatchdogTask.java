/*
 * A timer task that closes the app-lock settings screen and the app's other open screens when the
 * device is in a call or another package is in the foreground, unless the settings screen is
 * returning from accessibility settings. Separately, whenever the screen is off, it starts
 * TimeFirstActivity and closes the same screens.
 */
package velrezo.applock;

import android.content.Intent;

import java.util.TimerTask;

import timer.lock.ui.TimeFirstActivity;
import timer.lock.ui.TimeMainActivity;
import timer.lock.ui.TimeSettingActivity;

class AppLockWatchdogTask extends TimerTask {
	
	final TimeApplockSettingActivity activity;
	
	AppLockWatchdogTask(TimeApplockSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			if (AppLockUtils.isInCall(activity.telephonyManager)
					|| !AppLockUtils.getForegroundPackage(TimeApplockSettingActivity.activeInstance)
							.equals(activity.getPackageName())) {
				if (!activity.returningFromAccessibility) {
					if (TimeMainActivity.activeInstance != null) {
						TimeMainActivity.activeInstance.finish();
					}
					if (TimeSettingActivity.instance != null) {
						TimeSettingActivity.instance.finish();
					}

					if (TimeListApplicationActivity.instance != null) {
						TimeListApplicationActivity.instance.finish();
					}
					activity.finish();
				}
			}
		} catch (Exception ex) {
			// A failure in the call or foreground check is only logged, so the screen-off check
			// below still runs on every tick.
			ex.printStackTrace();
		}
		// Screen off check
		if (!AppLockUtils.isScreenOn(activity.powerManager)) {
			activity.startActivity(new Intent(activity.getApplicationContext(),
					TimeFirstActivity.class));
			if (TimeMainActivity.activeInstance != null) {
				TimeMainActivity.activeInstance.finish();
			}
			if (TimeSettingActivity.instance != null) {
				TimeSettingActivity.instance.finish();
			}

			if (TimeListApplicationActivity.instance != null) {
				TimeListApplicationActivity.instance.finish();
			}
			activity.finish();
		}
	}
}
