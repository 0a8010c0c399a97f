/*
 * An accessibility service that shows a lock screen when a package in its locked list comes to the
 * front. On connect it loads the list from AppLockManager, subscribes to window-state events and
 * registers a screen-off receiver that reloads the list. lastPackage stops an app from being
 * locked again while it stays in front. Lock screens remove a package from the static list after
 * unlocking, so it stays open until the next reload.
 */
package velrezo.applock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import droid.applock.lockpattern.TimeLockPatternActivity;

import java.util.ArrayList;

import timer.lock.ui.TimeResetActivity;

public class WindowChangeDetectingService extends AccessibilityService {

	/** Receiver that reloads the locked apps when the screen turns off */
	ScreenOffReceiver screenOffReceiver;
	SharedPreferences prefs;
	/**
	 * Static so lock screens can remove an unlocked package; each reload replaces the whole list.
	 */
	public static ArrayList<String> lockedPackages = new ArrayList<String>();
	/**
	 * The last package that triggered a lock; events for the same package show no further lock
	 * screen.
	 */
	String lastPackage = "";
	/**
	 * The package being locked, which the lock screen reads to know which entry to remove after
	 * unlocking.
	 */
	public static String currentPackage;
	  private String homePackage = "";
	  

	private void launchPatternLock(String pckgName) {
		Intent resetIntent = new Intent(getApplicationContext(),
				TimeResetActivity.class);
		resetIntent.putExtra("isFromReset", true);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 12345, so the
		// forgot-pattern link carries this intent's extras.
		PendingIntent pinForgotPatternIntent = PendingIntent.getActivity(
				getApplicationContext(), 12345, resetIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		final Intent intent = new Intent(TimeLockPatternActivity.comparePatternAction, null, getApplicationContext(),
				TimeLockPatternActivity.class);
		intent.putExtra("packName", pckgName);
		intent.putExtra("isStealthMode", prefs.getBoolean("stealthMode", false));
		intent.putExtra("isFromLock", true);
		intent.putExtra("fromAccess", true);
	
		intent.putExtra(
				TimeLockPatternActivity.extraPendingIntentForgotPattern,
				pinForgotPatternIntent);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(intent);
	}

	public void loadLockedApps() {
		lockedPackages = new AppLockManager(getApplicationContext()).getLockedPackages();
		// Clearing lastPackage lets an app still in front be locked again at its next window
		// change.
		lastPackage = "";
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {

		switch (event.getEventType()) {
		case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
			String packg = (String) event.getPackageName();
			
			// Windows with no package, this app's own windows and the frozen state never trigger a
			// lock.
			if (packg == null || packg.equals(getPackageName()) || prefs.getBoolean("isFrozen", false))
				return;
			
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			  startMain.addCategory(Intent.CATEGORY_HOME);
			     homePackage = getPackageManager().resolveActivity(startMain, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
			     
			     // Reaching home clears lastPackage so the last locked app locks again when
			     // reopened. With immediately on, which is the default, the list is also reloaded,
			     // restoring apps unlocked earlier.
			     if(packg.equals(homePackage)){
			    	 lastPackage = "";
			    	 if (prefs.getBoolean("immediately", true)) {
							loadLockedApps();
						
					} 
			     } else {

			// A systemui window also clears lastPackage, so the app underneath locks again when it
			// returns to the front.
			if ( packg.contains("systemui")) lastPackage = "";
			// Example: with lockedPackages [A] and lastPackage empty, opening A sets lastPackage
			// to A and shows a lock; later A windows show nothing until home, systemui or a reload
			// clears it.
			if (lockedPackages.contains(packg)
					&& !lastPackage.equals(packg)) {
				currentPackage = packg;
				lastPackage = packg;
				
				// isPattern selects the pattern screen. Otherwise TimeAppLockActivity opens, and
				// fromAccess tells it to edit this service's list.
				if (prefs.getBoolean("isPattern", false)) {
					launchPatternLock(packg);
					
				} else {
					Intent lockActivity = new Intent(getApplicationContext(),
							TimeAppLockActivity.class);
				lockActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 lockActivity.putExtra("fromAccess", true);
				getApplicationContext().startActivity(lockActivity);
				}
				 
			} 
		 }
		}
		default:
			return;
		}
	}

	/**
	 * Class that listens to screen off broadcast
	 */
	class ScreenOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				loadLockedApps();
			}
		}
	};

	@Override
	public void onDestroy() {
		Log.i("CurrentActivity", "Service Destroy");

		// TimeMyAppLockService is started as this service goes down, so app locking continues
		// there.
		startService(new Intent(getApplicationContext(),
				TimeMyAppLockService.class));

		try {
			// The check and the empty catch cover a receiver that was never registered or is
			// already unregistered.
			if (screenOffReceiver != null)
				unregisterReceiver(screenOffReceiver);
		} catch (Exception ex) {
		}

		super.onDestroy();
	}

	@Override
	public void onInterrupt() {
		Log.i("CurrentActivity", "Service interrupt");
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		loadLockedApps();
		// Set the type of events that this service wants to listen to. Others
		// won't be passed to this service.
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();

		info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;

		// Set the type of feedback your service will provide.
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		}

		this.setServiceInfo(info);
		/** Register for the screen off broadcast */
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenOffReceiver = new ScreenOffReceiver();
		registerReceiver(screenOffReceiver, filter);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("CurrentActivity", "Service unbind");

		return super.onUnbind(intent);
	}

}
