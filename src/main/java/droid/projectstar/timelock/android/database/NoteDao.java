/*
 * Empties the notes table through its own SafeDatabaseHelper; open does nothing and close closes
 * the helper.
 */
package droid.projectstar.timelock.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import droid.common.data.DataSource;

public class NoteDao implements DataSource {
	SQLiteOpenHelper helper;

	public NoteDao(Context context) {
		helper = new SafeDatabaseHelper(context);
	}


	public int deleteAll() {
		SQLiteDatabase organizerDB = null;
		// Any error while opening or deleting is swallowed and 0 is returned. The finally block
		// closes the handle whenever one was obtained and ignores errors from close.
		int deleted = 0;
		try{
		 organizerDB = helper.getWritableDatabase();
		deleted = organizerDB.delete("notes", null, null);
		
		}
		catch(Exception e){
			
		}
		finally{
			 if(organizerDB != null){
				 try{
				 organizerDB.close();
				 }
				 catch(Exception e){
					 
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
