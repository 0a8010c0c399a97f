/*
 * Creates and migrates the safe.db SQLite database that these DAOs share. A fresh install runs
 * onCreate, which builds the contents, folders, notes and voicememo tables directly in their
 * current layout. An existing database with a lower version runs onUpgrade instead.
 */
package droid.projectstar.timelock.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SafeDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "safe.db";
	/**
	 * Raising this number runs onUpgrade on existing installs. Each new upgrade step must be added
	 * together with the matching change in onCreate.
	 */
	private static final int DATABASE_VERSION = 6;

	public SafeDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase database) {
		database.execSQL("create table contents(_id integer primary key autoincrement, type integer not null, path text not null, thumbnail text not null, date integer not null, fileext text default null, name text default null, folder integer default 0, location integer default 0);");
		database.execSQL("create table folders(_id integer primary key autoincrement, name text default null, folder integer default 0);");
		database.execSQL("create table notes(_id integer primary key autoincrement, date integer not null, name text default null, content text default null);");
		database.execSQL("create table voicememo(_id integer primary key autoincrement, date integer not null, name text not null, path text not null);");
	}

	/**
	 * The steps are not exclusive, since each if runs for every older version. A version 3
	 * database passes through steps 4, 5 and 6 in order, and a version 1 database passes through
	 * all five.
	 */
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (oldVersion < 2) {
			database.execSQL("ALTER TABLE contents ADD COLUMN folder integer default 0;");
			database.execSQL("ALTER TABLE contents ADD COLUMN fileext text default null;");
			database.execSQL("ALTER TABLE contents ADD COLUMN name text default null;");
			database.execSQL("create table folders(_id integer primary key autoincrement, name text default null, folder integer default 0);");
		}
		if (oldVersion < 3) {
			database.execSQL("create table notes(_id integer primary key autoincrement, date integer not null, name text default null, content text default null);");
		}
		if (oldVersion < 4) {
			// Errors in steps 4 and 5 are caught and dropped, so a failing ALTER lets the rest of
			// the upgrade continue instead of aborting it.
			try {
				database.execSQL("ALTER TABLE contents ADD COLUMN where integer default 0;");
			} catch (Exception e) {
			}
		}

		if (oldVersion < 5) {
			try {
				database.execSQL("ALTER TABLE contents ADD COLUMN location integer default 0;");
			} catch (Exception e) {
			}

		}
		if (oldVersion < 6) {
			database.execSQL("create table voicememo(_id integer primary key autoincrement, date integer not null, name text not null, path text not null);");
		}
	}
}
