package droid.projectstar.timelock.android.database;

import android.content.Context;

import com.b.a.b.d.a_2;

/**
 * Only forwards the context to the superclass constructor.
 */
public class DiskCache extends a_2 {
	public DiskCache(Context context) {
		super(context);
	}
}
