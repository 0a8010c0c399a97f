package timer.lock.ui;

import android.view.View;

class CropConfirmClickListener implements View.OnClickListener {
    CropConfirmClickListener(TimeCropBgActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.saveCroppedBitmap(activity.cropView.getCroppedImage());
    }

    final TimeCropBgActivity activity;
}
