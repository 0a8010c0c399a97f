package timer.lock.ui;

import android.content.Intent;

class SplashNavigator implements Runnable {
    SplashNavigator(TimeSplashScreenActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void run() {
        Intent mainIntent = new Intent(splashActivity, TimeFirstActivity.class);
        splashActivity.startActivity(mainIntent);
        splashActivity.finish();
    }

    final TimeSplashScreenActivity splashActivity;
}
