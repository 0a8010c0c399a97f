/*
 * Toggles uninstall protection. The choice is saved in preferences, AppLockManager sets the
 * package installer's lock state to 1 or 0, and the package joins or leaves an in-memory locked
 * list.
 */
package velrezo.applock;

import android.os.Build;
import android.widget.CompoundButton;

class UninstallProtectionListener implements CompoundButton.OnCheckedChangeListener {

	final TimeApplockSettingActivity activity;

	UninstallProtectionListener(TimeApplockSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.prefEditor.putBoolean("uninstallProtection", isChecked);
		activity.prefEditor.commit();

		AppLockManager manager = new AppLockManager(
				activity.getApplicationContext());

		String packageName;

		// The installer package name differs from Android M onward, so the name matching the
		// device is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			packageName = "com.google.android.packageinstaller";
		} else {
			packageName = "com.android.packageinstaller";
		}

		manager.setLockState(packageName, isChecked ? 1 : 0);
		if (isChecked) {
			// TimeMyAppLockService's list is used when it exists; otherwise
			// WindowChangeDetectingService's list is edited.
			if (TimeMyAppLockService.lockedPackages != null) {
				TimeMyAppLockService.lockedPackages.add(packageName);
			} else if (WindowChangeDetectingService.lockedPackages != null) {
				WindowChangeDetectingService.lockedPackages.add(packageName);
			}
		} else {
			if (TimeMyAppLockService.lockedPackages != null) {
				TimeMyAppLockService.lockedPackages.remove(packageName);
			} else if (WindowChangeDetectingService.lockedPackages != null) {
				WindowChangeDetectingService.lockedPackages.remove(packageName);
			}
		}
	}
}
