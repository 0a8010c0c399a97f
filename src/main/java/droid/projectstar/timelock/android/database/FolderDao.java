/*
 * Empties the folders table through its own SafeDatabaseHelper. deleteAll opens a writable handle,
 * deletes every row, closes the handle and returns the count; open does nothing and close closes
 * the helper.
 */
package droid.projectstar.timelock.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import droid.common.data.DataSource;

public class FolderDao implements DataSource {
	SQLiteOpenHelper helper;

	public FolderDao(Context context) {
		helper = new SafeDatabaseHelper(context);
	}


	public int deleteAll() {
		SQLiteDatabase organizerDB = helper.getWritableDatabase();
		int deleted = organizerDB.delete("folders", null, null);
		organizerDB.close();
		return deleted;
	}

	@Override
	public void close() {
		 this.helper.close(); 
		
	}

	@Override
	public void open() {
		
	}
}
