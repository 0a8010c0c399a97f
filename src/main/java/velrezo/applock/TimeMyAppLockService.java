/*
 * Polls every half second, while the screen is on, for the package in the foreground. If that
 * package is in the locked list and is not the home launcher, it starts a lock screen: a pattern
 * screen when the "isPattern" preference is set, otherwise TimeAppLockActivity. onCreate reads the
 * preferences, resolves the home package, registers a receiver for refresh, stop and unlock
 * commands, loads the locked list and then starts the timer. The static locked list and the
 * lockShowing flag are shared between the timer thread, the receiver and other classes. The
 * service stops itself whenever a refresh returns an empty list.
 */
package velrezo.applock;

import timer.lock.ui.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import droid.applock.lockpattern.TimeLockPatternActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import timer.lock.ui.TimeFirstActivity;
import timer.lock.ui.TimeResetActivity;

public class TimeMyAppLockService extends Service{
	public boolean enabled=true; 

	/**
	 * Package of the default home activity, resolved in onCreate. Lock checks skip it, and seeing
	 * it in front marks a lock screen as left.
	 */
	String homePackage; 
	
	SharedPreferences preferences;
	
	boolean stopping;
	/**
	 * Package names to lock. Each refresh replaces the whole list; an unlock command removes one
	 * entry until the next replacement.
	 */
	static public ArrayList lockedPackages;
	/**
	 * Set just before a lock screen starts, to the package that triggered it.
	 */
	public static String currentLockedPackage;
	BroadcastReceiver lockReceiver;
	ActivityManager activityManager;
	UsageStatsManager usageStatsManager;
	static public int sdkVersion=0;
	/**
	 * True from the start of a lock screen until the timer next sees the home package in front.
	 */
	static private boolean lockShowing;
	private boolean helperRunning;
	PowerManager  powerManager;
	/**
	 * Cleared on every screen-on tick and set by refreshLockedApps, so while the screen stays off
	 * the list is reloaded only once.
	 */
	private boolean listRefreshed;
	Timer timer;
	TimerTask timerTask;
	static{
		sdkVersion=Build.VERSION.SDK_INT;
	}
	/**
	 * Body of the 500 ms timer; it runs on the Timer's background thread, not the main thread.
	 */
	class ForegroundCheckTask extends TimerTask {

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
		@Override
		public void run() {
			// While the app lock is disabled for a while ("isFrozen"), nothing is locked.
			if(preferences.getBoolean("isFrozen", false)) return;
			if(AppLockUtils.isScreenOn(powerManager)){
				listRefreshed=false;
				String foregroundPackage="";
				
				try{
					// Any exception is swallowed and leaves the empty string in place for this
					// tick.
					foregroundPackage=AppLockUtils.getForegroundPackage(usageStatsManager,getApplicationContext()); 
				} catch (Exception e) {
				}
				if(foregroundPackage!=null){
					// Back at home after a lock screen. With "immediately" (default true) the list
					// is reloaded from AppLockManager, so entries removed by unlock commands are
					// replaced by the stored list.
					if( lockShowing && (foregroundPackage.equals(homePackage))){
						if(preferences.getBoolean("immediately", true)){
							lockedPackages=new AppLockManager(getApplicationContext()).getLockedPackages();
						}
						lockShowing=false;
					}
					
					if( !foregroundPackage.equals(homePackage) && lockedPackages.contains(foregroundPackage) ){
						// On Android 6.0 and above, a lock starts only if the latest usage event
						// of the last ten seconds is a MOVE_TO_FOREGROUND for this same package.
						if(sdkVersion>=Build.VERSION_CODES.M){
							long end = System.currentTimeMillis();
						long	begin = end - 10000;
						    UsageEvents uEvents = usageStatsManager.queryEvents(begin,end);
						    UsageEvents.Event e = new UsageEvents.Event();
						    Log.i("MyPackage",foregroundPackage+" abc "+homePackage);
						    // Only the latest usage event of the last ten seconds is checked
						    while (uEvents.hasNextEvent()) {
						        uEvents.getNextEvent(e);
						    }
						    
						    if(foregroundPackage.equals(e.getPackageName())){
						    	if(e.getEventType()==UsageEvents.Event.MOVE_TO_FOREGROUND ){
						    		currentLockedPackage=foregroundPackage;
									if (preferences.getBoolean("isPattern", false)) {
										showLockScreen(foregroundPackage);
									} else {
										Intent lockScreenIntent = new Intent(getApplicationContext(), TimeAppLockActivity.class);
										lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getApplicationContext().startActivity(lockScreenIntent);
									}
					     				lockShowing=true;

					    	}

						}
							// Returns whether or not a lock was shown, so the code below runs only
							// below Android 6.0.
							return;
						}
						// Below 6.0 there is no event check: any tick that finds a locked package
						// in front starts a lock screen.
						currentLockedPackage=foregroundPackage;
						if (preferences.getBoolean("isPattern", false)) {
							showLockScreen(foregroundPackage);
						} else {
							Intent lockScreenIntent = new Intent(getApplicationContext(), TimeAppLockActivity.class);
							lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplicationContext().startActivity(lockScreenIntent);
						}
						lockShowing=true;
					}
				}
			}else if(!listRefreshed){
				// With the screen off the list is reloaded once; listRefreshed then blocks further
				// reloads until the screen is on again.
				refreshLockedApps();
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	@Override
	public void onCreate() {
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// The usage stats service is requested only from Lollipop on; below that the field stays
		// null.
		if(sdkVersion>=Build.VERSION_CODES.LOLLIPOP){
			usageStatsManager = (UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
		}
		
		startForegroundAndHelper();
		 Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// Asks which activity answers the HOME intent and keeps its package name.
			homePackage  = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
		
		lockReceiver	= new ServiceCommandReceiver();
		IntentFilter filter = new IntentFilter(AppLockUtils.ACTION_REFRESH);
		filter.addAction(AppLockUtils.ACTION_STOP);
		filter.addAction(AppLockUtils.ACTION_UNLOCK);
		// Only senders holding AppLockUtils.PERMISSION_LOCK_COMMAND can deliver these commands.
		registerReceiver(lockReceiver,filter,AppLockUtils.PERMISSION_LOCK_COMMAND,null);
				
		// An empty list already calls stopService here, before the timer below is scheduled.
		refreshLockedApps();
		timerTask=new ForegroundCheckTask();
		
		timer=new Timer();
		// The first check runs after 500 ms, then every 500 ms.
		timer.schedule(timerTask, 500,500);
		super.onCreate();
	} 
	
	@SuppressLint("InlinedApi")
	private void showForegroundNotification() {
			Intent notificationIntent = new Intent(this, TimeFirstActivity.class);

			PendingIntent intent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
			String title=getString(R.string.foreground_notification_title);
			String content=getString(R.string.foreground_notification_title);
			NotificationCompat.Builder notification;
			
			notification=new NotificationCompat.Builder(this);
			notification.setSmallIcon(R.drawable.dt_icon_notify);
			notification.setContentTitle(title);
			notification.setContentText(content);
			
			notification.setWhen(System.currentTimeMillis());
			notification.setContentIntent(intent);
			notification.setOngoing(true);
			notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			
			
			// Runs the service in the foreground with an ongoing notification whose tap opens
			// TimeFirstActivity.
			startForeground(11259186, notification.build());		
	}
	
	private void startForegroundAndHelper() {
		showForegroundNotification();
        // Starts TimeHelperService unless helperRunning is set.
        if(!helperRunning)TimeHelperService.start(this);
    }
	
	private void stopService() {
		// Tells onDestroy that the receiver is already unregistered and that no restart broadcast
		// should be sent.
		stopping=true;
		unregisterReceiver(lockReceiver);
		stopForeground(true);
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		try{
			timer.cancel();
			timerTask.cancel();
		}catch(Exception e){
			e.printStackTrace();
		}
		// When destruction did not come through stopService, the receiver is unregistered here and
		// the "droid.unstoppable.service" broadcast is sent.
		if(!stopping){
			unregisterReceiver(lockReceiver);
			sendBroadcast(new Intent("droid.unstoppable.service"));
		}
	}

	
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * 显示锁屏
	 * @param packageName 包名
	 */
	private void showLockScreen(String packageName) {
		//重置密码pending intent
		Intent resetIntent=new Intent(getApplicationContext(),TimeResetActivity.class);
		resetIntent.putExtra("isFromReset", true);
		
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 12345, so the
		// reset screen gets the current extras.
		PendingIntent resetPendingIntent=PendingIntent.getActivity(getApplicationContext(), 12345, resetIntent ,PendingIntent.FLAG_CANCEL_CURRENT);
		
		Intent lockScreenIntent = new Intent(TimeLockPatternActivity.comparePatternAction,null,
				getApplicationContext(),
				TimeLockPatternActivity.class);
		lockScreenIntent.putExtra("packName", packageName);
		lockScreenIntent.putExtra("isStealthMode", preferences.getBoolean("stealthMode", false));
		lockScreenIntent.putExtra("isFromLock", true);
		
		lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		lockScreenIntent.putExtra(TimeLockPatternActivity.extraPendingIntentForgotPattern, resetPendingIntent);
		startActivity(lockScreenIntent);
	}
	
	private void unlockPackage(String packName) {
		// Changes only the in-memory list; the next refresh replaces it.
		lockedPackages.remove(packName);
	}
	class ServiceCommandReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			 if(intent.getAction().equals(AppLockUtils.ACTION_REFRESH)){
				refreshLockedApps();
			}
			else if(intent.getAction().equals(AppLockUtils.ACTION_STOP	)){
				stopService();
			}
			else if(intent.getAction().equals(AppLockUtils.ACTION_UNLOCK)){
				// The package to drop is read from the "packName" extra.
				unlockPackage(intent.getStringExtra("packName"));
			}		
		}
		
	}
	public void refreshLockedApps() {
		lockedPackages=new AppLockManager(getApplicationContext()).getLockedPackages();
		Log.i("My App ",""+lockedPackages.size());
		// An empty list shuts the whole service down, so a refresh is also how locking ends when
		// nothing is locked.
		if(lockedPackages.size()==0) stopService();
		listRefreshed=true;
		
	}
}
