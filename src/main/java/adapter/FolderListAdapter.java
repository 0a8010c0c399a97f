package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import velrezo.applock.AppLockUtils;

import java.util.ArrayList;

/**
 * Rows of the folder pickers: the label of each destination folder with its path under it.
 * names and paths are parallel lists, so position i of one belongs to position i of the other.
 */
public class FolderListAdapter extends BaseAdapter {

	ArrayList names;
	ArrayList paths;

	public FolderListAdapter(ArrayList names, ArrayList paths, Context context) {
		this.names = names;
		this.paths = paths;
	}

	public int getCount() {
		return names.size();
	}

	public Object getItem(int position) {
		return paths.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			// The list's own context carries the screen's theme; the context given may be the application's.
			row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		TextView name = (TextView) row.findViewById(android.R.id.text1);
		TextView path = (TextView) row.findViewById(android.R.id.text2);
		name.setText((String) names.get(position));
		name.setTypeface(AppLockUtils.typeface);
		path.setText((String) paths.get(position));
		return row;
	}
}
