/*
 * Pages through and deletes rows in the voicememo table, newest _id first. Each method opens and
 * closes its own database handle from a SafeDatabaseHelper, and swallows failures instead of
 * throwing them.
 */
package droid.projectstar.timelock.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

import droid.common.data.DataSource;

public class VoiceMemoDao implements DataSource {
	SQLiteOpenHelper helper;

	public VoiceMemoDao(Context context) {
		this.helper = new SafeDatabaseHelper(context);
	}

	public ArrayList listPage(int pageStart, int pageSize) {
		Cursor cursor = null;
		SQLiteDatabase database = null;
		ArrayList list = new ArrayList();
		// An exception partway through keeps the rows collected so far, so callers may get a short
		// or empty list rather than an error. The cursor and database are each closed if they were
		// opened.
		try {
			database = this.helper.getReadableDatabase();
			// The limit is "offset, count": pageStart 0 with pageSize 20 returns the 20 newest
			// memos.
			String query = SQLiteQueryBuilder.buildQueryString(false, "voicememo", VoiceMemo.COLUMNS, null, null, null, "_id desc", pageStart + ", " + pageSize);
			cursor = database.rawQuery(query, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				list.add(VoiceMemo.fromCursor(cursor));
				cursor.moveToNext();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
			if (database != null)
				try {
					database.close();
				} catch (Exception e) {
				}
		}
		return list;
	}

	public int deleteAll() {
		SQLiteDatabase organizerDB = null;
		// This stays 0 if opening or deleting fails, so 0 can mean either an empty table or an
		// error.
		int deleted = 0;
		try {
			organizerDB = helper.getWritableDatabase();
			deleted = organizerDB.delete("voicememo", null, null);

		} catch (Exception e) {

		} finally {
			if (organizerDB != null) {
				try {
					organizerDB.close();
				} catch (Exception e) {

				}

			}
		}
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
