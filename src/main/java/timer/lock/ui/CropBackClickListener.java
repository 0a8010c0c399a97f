package timer.lock.ui;

import android.view.View;

class CropBackClickListener implements View.OnClickListener {
    CropBackClickListener(TimeCropBgActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }

    final TimeCropBgActivity activity;
}
