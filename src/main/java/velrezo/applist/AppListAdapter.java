/*
 * Adapter that fills itself once, off the UI thread, as soon as it is constructed. LoadAppsTask
 * builds the whole row list in the background. onPostExecute then swaps that list into items,
 * redraws, and tells the listener whether any row is locked. Rows are a title, WiFi, Bluetooth,
 * another title, then the launchable apps sorted by label.
 */
package velrezo.applist;

import timer.lock.ui.R;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import velrezo.applock.AppLockManager;
import velrezo.applock.AppLockUtils;

/**
 * The launchable installed apps, after a title row and the WiFi and Bluetooth radios at
 * positions 1 and 2. Each row shows whether it is locked.
 */
public class AppListAdapter extends BaseAdapter {

	/**
	 * Its methods are called only from onPostExecute, after the rows are loaded.
	 */
	public interface AppListListener {
		void hideLockMessage();

		void onLockStateChanged(boolean isLocked);
	}

	private final Activity activity;
	/**
	 * Stays empty, so the list shows nothing, until the load task finishes.
	 */
	private final ArrayList<AppItem> items = new ArrayList<AppItem>();
	private AppListListener listener;

	public AppListAdapter(Activity activity) {
		this.activity = activity;
		// The listener is read only when the task ends, so a setListener call made before then is
		// still notified.
		new LoadAppsTask().execute();
	}

	public void setListener(AppListListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, but every view in the row is set below for each position, so nothing
		// from an earlier row carries over.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.app_grid_row, parent, false);
		}
		AppItem item = items.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.appName);
		ImageView image = (ImageView) convertView.findViewById(R.id.appImage);
		ImageView lockIcon = (ImageView) convertView.findViewById(R.id.appIcon);
		name.setText(item.name);
		name.setTypeface(AppLockUtils.typeface);
		// Title rows hide both images and show only their text.
		image.setVisibility(item.title ? View.GONE : View.VISIBLE);
		lockIcon.setVisibility(item.title ? View.GONE : View.VISIBLE);
		image.setImageDrawable(item.icon);
		lockIcon.setImageResource(item.locked ? R.drawable.locked : R.drawable.unlocked);
		return convertView;
	}

	private AppItem titleItem(int text) {
		AppItem item = new AppItem(activity.getString(text), null, null, false);
		item.title = true;
		return item;
	}

	class LoadAppsTask extends AsyncTask<Void, Void, ArrayList<AppItem>> {

		@Override
		protected ArrayList<AppItem> doInBackground(Void... voids) {
			PackageManager pm = activity.getPackageManager();
			// Lock states are read once, when the load runs.
			List<String> locked = new AppLockManager(activity).getLockedPackages();
			ArrayList<AppItem> list = new ArrayList<AppItem>();
			list.add(titleItem(R.string.applist_title_radios));
			// WiFi and Bluetooth use the fixed keys "com.wifi" and "com.bt" in place of package
			// names, so the same lock store can hold them.
			list.add(new AppItem(activity.getString(R.string.applist_wifi), "com.wifi",
					activity.getResources().getDrawable(R.drawable.ic_action_wifi), locked.contains("com.wifi")));
			list.add(new AppItem(activity.getString(R.string.applist_bluetooth), "com.bt",
					activity.getResources().getDrawable(R.drawable.ic_bluetooth_connected_white_24px), locked.contains("com.bt")));
			list.add(titleItem(R.string.applist_title_apps));

			Intent launcher = new Intent(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> infos = pm.queryIntentActivities(launcher, 0);
			// The list is sorted by display label before filtering, so the app rows come out in
			// label order.
			Collections.sort(infos, new ResolveInfo.DisplayNameComparator(pm));
			ArrayList<String> added = new ArrayList<String>();
			for (ResolveInfo info : infos) {
				String packageName = info.activityInfo.packageName;
				// An app with several launcher activities yields one row, taken from its first
				// entry in label order. This app itself is left out.
				if (packageName.equals(activity.getPackageName()) || added.contains(packageName)) {
					continue;
				}
				added.add(packageName);
				list.add(new AppItem(String.valueOf(info.loadLabel(pm)), packageName, info.loadIcon(pm),
						locked.contains(packageName)));
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<AppItem> list) {
			items.clear();
			items.addAll(list);
			notifyDataSetChanged();
			if (listener != null) {
				listener.hideLockMessage();
				// Title rows never have locked set, so only the radios and apps decide the result.
				// For example, one locked app leads to onLockStateChanged(true).
				boolean anyLocked = false;
				for (AppItem item : list) {
					anyLocked |= item.locked;
				}
				listener.onLockStateChanged(anyLocked);
			}
		}
	}
}
