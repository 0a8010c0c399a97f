package velrezo.applist;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list: a lockable app (or the WiFi / Bluetooth radio), or a section title.
 */
public class AppItem {
	public String name;
	public String packageName;
	public Drawable icon;
	public boolean locked;
	public boolean title;

	public AppItem(String name, String packageName, Drawable icon, boolean locked) {
		this.name = name;
		this.packageName = packageName;
		this.icon = icon;
		this.locked = locked;
	}

	/** Section titles cannot be locked. */
	public boolean isToggleable() {
		return !title;
	}
}
