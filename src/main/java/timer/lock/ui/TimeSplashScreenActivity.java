/*
 * Full-screen splash that keeps the screen on and posts a SplashNavigator runnable to run after
 * three seconds. Pressing back removes that pending runnable, finishes the activity and ends the
 * process.
 */
package timer.lock.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

public class TimeSplashScreenActivity extends Activity {
	
	Handler handler;
	Runnable finishRunnable;

	@Override
	public void onBackPressed() {
		try{
			// Removing the callback stops the delayed runnable from firing after the activity is
			// gone.
			handler.removeCallbacks(finishRunnable);
		}catch(Exception ignore){}
		finish();
		System.exit(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_splash_screen);
		handler = new Handler();
		finishRunnable = new SplashNavigator(this);
		handler.postDelayed(finishRunnable, 3000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
}
