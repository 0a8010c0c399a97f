/*
 * Reads media rows from the contents table one page at a time, newest first, and can also empty
 * the table. Each method opens its own database handle from a SafeDatabaseHelper and closes it
 * before returning; open does nothing.
 */
package droid.projectstar.timelock.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

import droid.common.data.DataSource;

public class ContentsDao implements DataSource {
	SQLiteOpenHelper helper;

	public ContentsDao(Context context) {
		helper = new SafeDatabaseHelper(context);
	}

	public ArrayList listPage(int pageStart, int pageSize) {
		ArrayList items = new ArrayList();
		SQLiteDatabase organizerDB = helper.getReadableDatabase();
		// SQLite reads this as LIMIT offset, count: pageStart 20 with pageSize 10 yields rows 21
		// to 30 in _id-descending order.
		String limit = pageStart + ", " + pageSize;
		Cursor c = organizerDB.rawQuery(SQLiteQueryBuilder.buildQueryString(false, "contents", MediaItem.COLUMNS, null, null, null, "_id desc", limit), null);
		c.moveToFirst();
		// On an empty result the cursor already sits after the last row, so an empty list is
		// returned.
		while (!c.isAfterLast()) {
			items.add(MediaItem.fromCursor(c));
			c.moveToNext();
		}
		c.close();
		organizerDB.close();
		return items;
	}

	public int deleteAll() {
		SQLiteDatabase organizerDB = helper.getWritableDatabase();
		int deleted = organizerDB.delete("contents", null, null);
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
