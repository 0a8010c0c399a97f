/*
 * Shows a list of ApplicationInfo entries as app_list_row rows, each filled with the app's label
 * and icon loaded through the PackageManager the caller passes in.
 */
package adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import timer.lock.ui.R;

import java.util.List;

/**
 * One row per application: its icon and its label.
 */
public class AppListAdapter extends ArrayAdapter<ApplicationInfo> {
	/**
	 * Every row bind uses this manager to load the label and the icon. The adapter keeps whichever
	 * manager it was given.
	 */
	private final PackageManager packageManager;

	public AppListAdapter(Context context, List<ApplicationInfo> apps, PackageManager packageManager) {
		super(context, R.layout.app_list_row, apps);
		this.packageManager = packageManager;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is filled again as it is, and only a missing row is inflated.
		// attachToRoot is false because the list adds the row to itself.
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.app_list_row, parent, false);
		}
		// The label and the icon are loaded again on every bind, so scrolling back to a row
		// repeats both PackageManager lookups.
		ApplicationInfo info = getItem(position);
		((TextView) view.findViewById(R.id.app_label)).setText(info.loadLabel(packageManager));
		((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(info.loadIcon(packageManager));
		return view;
	}
}
