/*
 * Column names for the folders table, in the order of its create statement.
 */
package droid.projectstar.timelock.android.database;

public class FolderColumns {
	public static final String[] COLUMNS = new String[] { "_id", "name", "folder"};
	
}
