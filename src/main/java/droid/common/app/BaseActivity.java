package droid.common.app;

import android.app.Activity;
import android.os.AsyncTask;

import droid.framework.core.BaseApplication;

public class BaseActivity extends Activity {

	public static void executeTask(AsyncTask task) {
		task.execute();
	}

	/**
	 * Plays one of the application's sounds by its index.
	 */
	protected void playSound(int index) {
		((BaseApplication) getApplication()).playSound(index);
	}
}
