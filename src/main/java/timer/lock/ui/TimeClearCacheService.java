package timer.lock.ui;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

/**
 * Started by the alarm FileListAdapter sets five minutes after a share: deletes the copies left
 * in the share folder, so shared files do not stay outside the vault.
 */
public class TimeClearCacheService extends IntentService {

	public TimeClearCacheService() {
		super("TimeClearCacheService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File folder = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
				+ getPackageName() + "/.noMedia");
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
