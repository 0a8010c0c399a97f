/*
 * Holds a folder list that is created on first access, so getFolders never returns null.
 */
package droid.projectstar.timelock.android.database;

import java.util.ArrayList;

public class FolderList extends FolderColumns {
	private ArrayList folders;

	public ArrayList getFolders() {
		if (folders == null)
			folders = new ArrayList();
		return folders;
	}
}
