/*
 * Runs a two-step screen for setting the lock password and a security question. The first step
 * takes a password and its confirmation; when they match, the first layout fades out and the
 * second fades in. The second step needs a non-blank question and answer. It then commits the
 * question, the answer and a digest of the password to the default shared preferences, returns the
 * password to the caller with RESULT_OK and finishes. The outer field newPassword carries the
 * password from the first listener to the second, so step two depends on step one having run.
 */
package timer.lock.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import droid.framework.core.Digest;
import velrezo.applock.AppLockUtils;

public class TimeStartSetPasswordActivity extends Activity {
	
	/**
	 * Long toast used for every validation message in both steps.
	 */
	private void showMessage(String message){
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Set on each tap of the first Next button, including taps that fail validation; the second
	 * step only becomes visible after a tap where both values matched.
	 */
	String newPassword;
	String confirmedPassword;
	
	/**
	 * Validates the first step and starts the swap to the second layout only when both fields are
	 * non-empty and equal.
	 */
	class NewPasswordClickListener implements OnClickListener{
		private final EditText newPasswordField;
		private final EditText confirmPasswordField;
		private final LinearLayout firstLayout;
		private final LinearLayout secondLayout;
		
		NewPasswordClickListener(EditText newPassField,EditText confirmPassField,LinearLayout firstLayout,LinearLayout secondLayout){
			this.newPasswordField = newPassField;
			this.confirmPasswordField = confirmPassField;
			this.firstLayout = firstLayout;
			this.secondLayout = secondLayout;
		}
		
		@Override
		public void onClick(View v) {
			newPassword = newPasswordField.getText().toString();
			confirmedPassword = confirmPasswordField.getText().toString();
			// These checks don't trim, so a password made only of spaces counts as entered, unlike
			// the question step below.
			if(newPassword.length()<1){
				showMessage("Please Enter New Password");
			}else if(confirmedPassword.length()<1){
				showMessage("Please reEnter Password");
			}else{
				// Exact, case-sensitive match: "abc" and "ABC" are refused with the re-enter
				// message.
				if(confirmedPassword.equals(newPassword)){
					// Fade out the password step, then fade in the security question step
					Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
					// The fade-in is loaded now but only started from onAnimationEnd, so the
					// second layout appears after the fade-out has finished.
					fadeOut.setAnimationListener(new AnimationSwapListener(firstLayout,secondLayout,AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein)));
					firstLayout.startAnimation(fadeOut);
				}else{
					showMessage("Please reEnter Correct Password");
				}
			}
		}
		
		class AnimationSwapListener implements AnimationListener{
			private final LinearLayout hideLayout;
			private final LinearLayout showLayout;
			private final Animation showAnimation;
			
			AnimationSwapListener(LinearLayout hideLayout,LinearLayout showLayout,Animation showAnimation){
				this.hideLayout = hideLayout;
				this.showLayout = showLayout;
				this.showAnimation = showAnimation;
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {			
				// GONE, not INVISIBLE, frees the first layout's space so the second takes its
				// place.
				hideLayout.setVisibility(View.GONE);
				showLayout.setVisibility(View.VISIBLE);
				showLayout.startAnimation(showAnimation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		}
		
	}
	
	/**
	 * Finishes setup: stages the question, answer and password digest on the shared editor,
	 * commits once, then hands the result back.
	 */
	class SecurityQuestionClickListener implements OnClickListener{
		private final EditText questionField;
		private final EditText answerField;
		private final Editor prefsEditor;
		
		SecurityQuestionClickListener(EditText questionField,EditText answerField,Editor prefsEditor){
			this.questionField = questionField;
			this.answerField = answerField;
			this.prefsEditor = prefsEditor;
		}
		
		@Override
		public void onClick(View v) {		
			String question = questionField.getText().toString();
			String answer = answerField.getText().toString();
			
			// A question of "   " is rejected, but values that pass are stored untrimmed.
			if(question.trim().length()<1){
				showMessage("Please Enter Question");
			}else if(answer.trim().length()<1){
				showMessage("Please Enter Answer");
			}else{
				// Puts only stage values on the editor; nothing is written until the commit below.
				prefsEditor.putString("seq_question", question);
				prefsEditor.putString("seq_answer", answer);
				// Only a digest of the password is kept; nothing reads it back as text.
				try {
					// If hashing throws, the exception is swallowed and the commit still writes
					// the question and answer, while "mpass" keeps whatever value it had.
					prefsEditor.putString("mpass",Digest.hash(newPassword));
				} catch (Exception e) {
				}
				// commit writes synchronously, so the preferences are saved before the result is
				// returned.
				prefsEditor.commit();
				
				Intent intent=new Intent();
				// The caller receives the plain password under "pass"; only the digest goes to
				// preferences.
				intent.putExtra("pass",newPassword);
				setResult(RESULT_OK, intent);
				finish();
			}
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_first_password);
		
		// One editor serves the whole screen and is handed to the question listener, which
		// performs the puts and the commit.
		Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		EditText newPasswordField = (EditText) findViewById(R.id.new_password);
		EditText confirmPasswordField = (EditText) findViewById(R.id.new_password_confirmed);
		EditText questionField = (EditText) findViewById(R.id.security_question);
		EditText answerField = (EditText) findViewById(R.id.security_answer);	
		LinearLayout firstLayout = (LinearLayout) findViewById(R.id.first_layout);
		LinearLayout secondLayout = (LinearLayout) findViewById(R.id.second_layout);
		Button firstNext = (Button) findViewById(R.id.first_next);
		
		// The typeface is cached in a static field shared with other screens, so the asset is
		// loaded once per process.
		if(AppLockUtils.typeface == null){
			AppLockUtils.typeface = Typeface.createFromAsset(getAssets(), "tf.ttf");
		}
		
		firstNext.setOnClickListener(new NewPasswordClickListener(newPasswordField,confirmPasswordField,firstLayout,secondLayout));
		
		Button setPassword = (Button) findViewById(R.id.set_question);
		setPassword.setOnClickListener(new SecurityQuestionClickListener(questionField,answerField,prefsEditor));
		
		((TextView)findViewById(R.id.mreg)).setTypeface(AppLockUtils.typeface);
		((TextView)findViewById(R.id.disp)).setTypeface(AppLockUtils.typeface);
		((TextView)findViewById(R.id.newp)).setTypeface(AppLockUtils.typeface);
		
		// The heading font isn't cached and is loaded on every onCreate; it replaces the shared
		// typeface that was set on mreg above.
		Typeface headingtypeFace= Typeface.createFromAsset(getAssets(), "style.otf");
		((TextView)findViewById(R.id.secq)).setTypeface(headingtypeFace);
		((TextView)findViewById(R.id.mreg)).setTypeface(headingtypeFace);
		((TextView)findViewById(R.id.stxt)).setTypeface(AppLockUtils.typeface);
		((TextView)findViewById(R.id.stxt_sec)).setTypeface(AppLockUtils.typeface);
		if(AppLockUtils.typeface!=null){
			setPassword.setTypeface(AppLockUtils.typeface);
			firstNext.setTypeface(AppLockUtils.typeface);
			newPasswordField.setTypeface(AppLockUtils.typeface);
			confirmPasswordField.setTypeface(AppLockUtils.typeface);
			answerField.setTypeface(AppLockUtils.typeface);
			questionField.setTypeface(AppLockUtils.typeface);
		}
	}
	@Override
	protected void onPause() {
		// Sets the exit slide for this screen as it leaves.
		overridePendingTransition(0, R.anim.slide_out_right);
		super.onPause();
	}
	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.slide_in_left, android.R.anim.fade_out);
		super.onResume();
	}
	
}
