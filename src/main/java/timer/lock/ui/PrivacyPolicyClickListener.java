package timer.lock.ui;

import android.content.Intent;
import android.view.View;

class PrivacyPolicyClickListener implements View.OnClickListener {
    PrivacyPolicyClickListener(AlarmDialActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(View view) {
        owner.startActivity(new Intent(owner, TimePrivacyPolicyActivity.class));
    }

    final AlarmDialActivity owner;
}
