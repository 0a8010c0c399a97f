/*
 * Holds one voicememo row, read by position from a cursor whose columns follow COLUMNS.
 */
package droid.projectstar.timelock.android.database;

import android.database.Cursor;

import java.text.SimpleDateFormat;

public class VoiceMemo {
 private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
	
	/**
	 * VoiceMemoDao queries with this projection, and fromCursor reads indexes 0 to 3 in this
	 * order.
	 */
	public static final String[] COLUMNS = new String[] { "_id", "date", "name", "path" };
	
	private long rowId;
	private long date;
	private String name;
	private String path;
	private String title;
	
	 public static VoiceMemo fromCursor(Cursor cursor) {
		 VoiceMemo vm = new VoiceMemo();
		 vm.rowId = cursor.getInt(0);
		 vm.date = cursor.getLong(1);
		 vm.name = cursor.getString(2);
		 vm.path = cursor.getString(3);
		 return vm;
		}
	
	public String getPath() {
		return path;
	}

	public String getTitle() {
		return this.title;
	}

	
	
}
