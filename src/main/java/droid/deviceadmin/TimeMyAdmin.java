package droid.deviceadmin;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator for uninstall protection: while it is active the app cannot be
 * uninstalled. UninstallProtectionActivity asks for it and removes it.
 */
public class TimeMyAdmin extends DeviceAdminReceiver {
}
