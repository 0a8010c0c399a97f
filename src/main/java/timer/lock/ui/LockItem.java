/*
 * Holds one row of the app lock list: the app's title and package name, enabled and locked flags,
 * its list position, and a selection flag that starts false.
 */
package timer.lock.ui;

public class LockItem
{
	public String title;
	public boolean enabled;
	public String packageName;
	public boolean locked;
	public int position;
	public boolean selected = false;

	public LockItem(String title, boolean enabled, String packageName,
			boolean locked, int position)
	{
		this.title = title;
		this.enabled = enabled;
		this.packageName = packageName;
		this.locked = locked;
		this.position = position;
	}

	public void setSelected(boolean sel)
	{
		this.selected = sel;
	}

	public boolean isSelected()
	{
		return selected;
	}
}
