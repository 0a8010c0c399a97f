package droid.common.app;

import android.app.Activity;
import android.os.AsyncTask;

import droid.framework.core.BaseApplication;

public class BaseActivity extends Activity {

	/**
	 * Runs the task with the given parameters. The parameters are typed, so a task called with
	 * none gets an empty array of its own parameter type.
	 */
	@SafeVarargs
	public static <Params> void executeTask(AsyncTask<Params, ?, ?> task, Params... params) {
		task.execute(params);
	}

	/**
	 * Plays one of the application's sounds by its index.
	 */
	protected void playSound(int index) {
		((BaseApplication) getApplication()).playSound(index);
	}
}
