/*
 * Maps one contents row into a MediaItem by column position and keeps a separate preview path that
 * serves the TempFile interface.
 */
package droid.projectstar.timelock.android.database;

import android.database.Cursor;

import timer.lock.ui.TimeLockApplication;

/**
 * Row of the contents table. getPath and setPath work on the preview path, while getStoredPath returns
 * the stored path.
 */
public class MediaItem implements TimeLockApplication.TempFile {
	/**
	 * ContentsDao.listPage selects with this projection, and fromCursor reads these indexes. Its
	 * order differs from the table's (name and fileext are swapped), which works only because
	 * queries select through this array.
	 */
	public static final String[] COLUMNS = new String[] { "_id", "type", "path", "thumbnail", "date", "name", "fileext", "folder", "location" };
	
	private String thumbnailPath;
	private String path;
	
	public String getStoredPath() {
		return this.path;
	}

	private String fileExt;
	private String name;
	private String previewPath;
	
	private int type;
	private int rowId;
	private long date;
	private int location;
	
	private int folderId;

	public static MediaItem fromCursor(Cursor cursor) {
		MediaItem item = new MediaItem();
		item.rowId = cursor.getInt(0);
		item.type = cursor.getInt(1);
		// The stored path is available only through getStoredPath. getPath returns the preview
		// path, which fromCursor leaves null.
		item.path = cursor.getString(2);
		item.thumbnailPath = cursor.getString(3);
		item.date = cursor.getLong(4);
		item.name = cursor.getString(5);
		item.fileExt = cursor.getString(6);
		item.folderId = cursor.getInt(7);
		item.location = cursor.getInt(8);
		return item;
	}
	
	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;		
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}
	protected int flags = 0;

	@Override
	public void setPath(String path) {
		this.setPreviewPath(path);		
	}

	@Override
	public String getPath() {
		return this.previewPath;
	}
}
