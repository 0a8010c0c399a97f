/*
 * Turns an alarm broadcast into a status-bar notification whose text is the intent's "msg" extra
 * and whose notification id comes from the "id" extra. Each notification plays a sound, is stamped
 * with the time it was received and clears itself when tapped.
 */
package droid.projectstar.timelock.android.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {

	private Notification buildNotification(Context context, String message) {
		long when = System.currentTimeMillis();

		return new NotificationCompat.Builder(context)
		.setSmallIcon(2130837723)
		.setContentText(message)
		.setWhen(when)
		.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
		.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + 2131099648))
		.setAutoCancel(true)
		.build();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing "id" defaults to 0. AlarmService sets no "id", so its notifications all use id
		// 0 and each one replaces the last.
		long id = intent.getLongExtra("id", 0);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) id, buildNotification(context, intent.getStringExtra("msg")));
	}

}
