/*
 * Each public method opens the database, runs one insert, delete or query, and closes it before
 * returning, so no connection is held between calls. Rows are read back only through getLogs, as
 * IntruderLog values.
 */
package timer.lock.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Log of intruder selfies: one row per photo with its path, the time it was taken and the name of
 * the lock (app, "Wifi" or "Bluetooth") it was taken at. Kept in its own small database.
 */
public class IntruderLogStore extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "intruder.db";
	private static final int DATABASE_VERSION = 1;

	public IntruderLogStore(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The autoincrement _id records insertion order, which getLogs sorts on; time and name may
		// be null.
		database.execSQL("create table if not exists intruders(_id integer primary key autoincrement, path text not null, time text default null, name text default null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	/**
	 * dateTime is stored as the text given, so its format is whatever the caller chose; ordering
	 * never uses it.
	 */
	public void addLog(String path, String dateTime, String lockName) {
		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("time", dateTime);
		values.put("name", lockName);
		SQLiteDatabase database = getWritableDatabase();
		database.insert("intruders", null, values);
		database.close();
	}

	/**
	 * Deletes every row whose path equals the argument exactly; an unknown path deletes nothing.
	 */
	public void removeRecord(String path) {
		SQLiteDatabase database = getWritableDatabase();
		database.delete("intruders", "path = ?", new String[]{path});
		database.close();
	}

	/**
	 * All records, newest first.
	 */
	public ArrayList<IntruderLog> getLogs() {
		ArrayList<IntruderLog> logs = new ArrayList<IntruderLog>();
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = database.query("intruders", new String[]{"path", "time", "name"}, null, null, null, null, "_id desc");
		while (cursor.moveToNext()) {
			// Columns are read by index 0, 1, 2, matching the order path, time, name in the query.
			logs.add(new IntruderLog(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();
		database.close();
		return logs;
	}

	public static class IntruderLog {
		public final String path;
		public final String dateTime;
		public final String lockName;

		IntruderLog(String path, String dateTime, String lockName) {
			this.path = path;
			this.dateTime = dateTime;
			this.lockName = lockName;
		}
	}
}
