package velrezo.applock;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * The lock state of each package, kept across restarts: 1 for locked, 0 for unlocked.
 */
public class AppLockManager {

	private final SharedPreferences store;

	public AppLockManager(Context context) {
		store = context.getSharedPreferences("locked_apps", Context.MODE_PRIVATE);
	}

	/** Stores the package only when it is not stored yet, so a state set earlier survives. */
	public void addPackage(String packageName, int state) {
		if (!store.contains(packageName)) {
			store.edit().putInt(packageName, state).commit();
		}
	}

	public void setLockState(String packageName, int state) {
		store.edit().putInt(packageName, state).commit();
	}

	public ArrayList<String> getLockedPackages() {
		ArrayList<String> packages = new ArrayList<String>();
		for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
			if (Integer.valueOf(1).equals(entry.getValue())) {
				packages.add(entry.getKey());
			}
		}
		return packages;
	}
}
