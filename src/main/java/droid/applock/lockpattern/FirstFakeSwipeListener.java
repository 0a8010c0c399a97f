/*
 * Click handler that, on the very first click, shows a hint to swipe instead and records that the
 * hint was shown; every later click acts as the back button.
 */
package droid.applock.lockpattern;

import android.view.View;
import android.widget.Toast;

class FirstFakeSwipeListener implements View.OnClickListener {

    final TimeLockPatternActivity activity;

    FirstFakeSwipeListener(TimeLockPatternActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The isFirstFake preference defaults to true, so a missing key counts as the first time.
        if (activity.preferences.getBoolean("isFirstFake", true)) {
            Toast.makeText(activity.getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
            activity.editor.putBoolean("isFirstFake", false);
            // commit writes synchronously, so the flag is stored before the next click is handled.
            activity.editor.commit();
        } else
            activity.onBackPressed();
    }
}
