/*
 * Routes a click on the view it is attached to into the policy activity's onBackPressed, so the
 * view acts like the back key.
 */
package timer.lock.ui;

import android.view.View;

class BackClickListener implements View.OnClickListener{
    final TimePrivacyPolicyActivity activity;
	

    BackClickListener(final TimePrivacyPolicyActivity activity) {
        this.activity = activity;
    }

	@Override
	public void onClick(View view) {
		this.activity.onBackPressed();
	}

}
