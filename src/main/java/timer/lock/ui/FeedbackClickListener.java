/*
 * Forwards every click on the view it is set on to AlarmDialActivity.sendFeedback.
 */
package timer.lock.ui;

import android.view.View;

class FeedbackClickListener implements View.OnClickListener {
    FeedbackClickListener(AlarmDialActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(View view) {
        owner.sendFeedback();
    }

    final AlarmDialActivity owner;
}
