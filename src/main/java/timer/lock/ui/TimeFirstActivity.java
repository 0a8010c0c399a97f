/*
 * Forwards straight to TimeClockActivity6: it finishes itself during onCreate and starts that
 * screen, so it shows nothing of its own.
 */
package timer.lock.ui;

import android.content.Intent;
import android.os.Bundle;

import droid.common.app.BaseActivity;

public class TimeFirstActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent timeLocker = new Intent(TimeFirstActivity.this, TimeClockActivity6.class);
		finish();
		startActivity(timeLocker);
	}

}
