/*
 * Click handler that opens the backgrounds screen from the lock screen, marking the launch with a
 * fromLock extra and waiting for a result.
 */
package droid.applock.lockpattern;

import android.content.Intent;
import android.view.View;

import velrezo.applock.TimeBackGroundsActivity;

class BackgroundsLauncherListener implements View.OnClickListener {

    final TimeLockPatternActivity activity;

    BackgroundsLauncherListener(TimeLockPatternActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        Intent launchIntent = new Intent(activity.getApplicationContext(), TimeBackGroundsActivity.class);
        launchIntent.putExtra("fromLock", true);
        // Request code 999 comes back to this activity's onActivityResult when the backgrounds
        // screen finishes.
        activity.startActivityForResult(launchIntent, 999);
    }
}
