/*
 * Schedules or cancels a single wake-up alarm that broadcasts to AlarmReceiver at a given
 * wall-clock time. onHandleIntent runs on the IntentService worker thread, keeps only the CREATE
 * and CANCEL actions, and passes the "notificationDate" extra to handleAction. The last handled
 * time is held both in a field and in private preferences, so a CREATE for the time already stored
 * is skipped.
 */
package droid.projectstar.timelock.android.alarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;

import java.util.Date;

import timer.lock.ui.R;

public class AlarmService extends IntentService {

	private IntentFilter actionFilter = new IntentFilter();
	/**
	 * -1 means the value has not yet been loaded from preferences. The first read replaces it with
	 * the stored value, including the default 0.
	 */
	long cachedNotificationDate = -1;

	public AlarmService() {
		super("AlarmService");
		actionFilter.addAction("CREATE");
		actionFilter.addAction("CANCEL");
	}

	private void handleAction(String action, long time) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The same request code and target are used each time, so CREATE and CANCEL address one
		// shared alarm, and a new CREATE replaces the pending one.
		// The receiver shows "msg" as the notification text: the alarm time.
		Intent receiverIntent = new Intent(this, AlarmReceiver.class);
		receiverIntent.putExtra("msg", getString(R.string.alarm_message, DateFormat.getTimeFormat(this).format(new Date(time))));
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, receiverIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		if ("CREATE".equals(action)) {
			if (time > 0) {
				// A repeated CREATE with the stored time does nothing: two CREATEs for the same
				// millisecond set the alarm once.
				if (time != getNotificationDate()) {
					alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
					storeNotificationDate(time);
				}
			}
		} else if ("CANCEL".equals(action)) {
			alarmManager.cancel(pendingIntent);
			// A CANCEL without the extra stores 0, so any later CREATE with a positive time is
			// scheduled.
			storeNotificationDate(time);
		}

	}

	long getNotificationDate() {
		if (cachedNotificationDate < 0) {
			cachedNotificationDate = getSharedPreferences("alarmservice", MODE_PRIVATE).getLong("notificationDate", 0);
		}
		return cachedNotificationDate;
	}

	void storeNotificationDate(long notificationDate) {
		cachedNotificationDate = notificationDate;
		getSharedPreferences("alarmservice", MODE_PRIVATE).edit().putLong("notificationDate", notificationDate).commit();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			long time = intent.getLongExtra("notificationDate", 0);
			if (actionFilter.matchAction(action)) {
				handleAction(action, time);
			}
		}
	}
}
