/*
 * Adds no behaviour to Universal Image Loader's BaseImageDownloader; it only forwards the context.
 */
package droid.projectstar.timelock.android.database;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class DiskCache extends BaseImageDownloader {
	public DiskCache(Context context) {
		super(context);
	}
}
