/*
 * Runs as a started service that, on each start command, builds an ongoing notification opening
 * TimeFirstActivity and enters the foreground with it. It then leaves the foreground at once,
 * removing the notification, and stops itself. Binding is not supported because onBind returns
 * null, and START_NOT_STICKY tells the system not to recreate the service after it is killed.
 */
package velrezo.applock;

import timer.lock.ui.R;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import timer.lock.ui.TimeFirstActivity;

public class TimeHelperService extends Service {

    /**
     * Entry point for callers; each call reaches onStartCommand once.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, TimeHelperService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, TimeFirstActivity.class), 0);

        String notificationTitle =getString(R.string.app_name);
        String notificationText = getString(R.string.app_name);
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
                this);
        mNotifyBuilder.setSmallIcon(R.drawable.iconic);
        mNotifyBuilder.setContentTitle(notificationTitle);
        mNotifyBuilder.setContentText(notificationText);
        mNotifyBuilder.setWhen(System.currentTimeMillis());
        mNotifyBuilder.setContentIntent(contentIntent);

        mNotifyBuilder.setOngoing(true);

        startForeground(11259186, mNotifyBuilder.build());

        // stopForeground(true) removes the notification posted just above, and stopSelf ends the
        // service in the same call.
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }
}
