package timer.lock.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Practice run of the fake cover: the same "has stopped" dialog the lock screen shows. Swiping
 * from left to right over the OK button, as the lock screen expects, returns RESULT_OK; a tap
 * only shows the hint.
 */
public class TimeCoverTrialActivity extends Activity {

	int touchDownX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_cover_trial_activity);
		((TextView) findViewById(R.id.lockTextButton)).setText("Unfortunately, App has stopped");
		View okButton = findViewById(R.id.okButton);
		okButton.setOnClickListener(new HintClickListener());
		okButton.setOnTouchListener(new SwipeTouchListener());
		Toast.makeText(getApplicationContext(), "Swipe from left to right on OK to open the lock", Toast.LENGTH_LONG).show();
	}

	class HintClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
		}
	}

	class SwipeTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// The same rule as the lock screen: a rightward drag over 45% of the button, or 200 px
			// while the button is narrower than that allows.
			int threshold = view.getWidth() * 45 / 100;
			if (threshold < 50) threshold = 200;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownX = (int) event.getX();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				int distance = (int) event.getX() - touchDownX;
				if (distance >= threshold) {
					setResult(RESULT_OK);
					finish();
					return true;
				}
				return distance >= 50;
			}
			return false;
		}
	}
}
