/*
 * Shows the intruder log as rows of time, lock name and thumbnail. The rows are read from
 * IntruderLogStore once in onCreate and held only in the ArrayAdapter, so later changes reach the
 * screen through removePhoto. Tapping a row sends its fields and position to
 * TimeExpandIntruderActivity. Opening the screen also clears the "isNew" preference.
 */
package timer.lock.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The intruder photos logged by the app lock, newest first. A row opens the photo in
 * TimeExpandIntruderActivity, which calls removePhoto when it deletes one.
 */
public class TimeAppIntruderActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Set in onCreate so the detail screen can reach this list.
	 */
	public static TimeAppIntruderActivity instance;
	ArrayAdapter<IntruderLogStore.IntruderLog> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_intruder);
		instance = this;
		// The new photos are seen now, so the vault stops opening this screen by itself.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isNew", false).commit();

		findViewById(R.id.intruder_back).setOnClickListener(new IntruderBackClickListener(this));
		findViewById(R.id.intruder_settings).setOnClickListener(new IntruderSettingsClickListener(this));

		adapter = new IntruderAdapter(new IntruderLogStore(getApplicationContext()).getLogs());
		ListView listView = (ListView) findViewById(R.id.intruder_list);
		listView.setEmptyView(findViewById(R.id.intruder_empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * position must be the "pos" the detail screen got, with the list unchanged since;
	 * ArrayAdapter.remove then refreshes the list. The store itself is not touched here.
	 */
	public void removePhoto(int position) {
		adapter.remove(adapter.getItem(position));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		IntruderLogStore.IntruderLog log = adapter.getItem(position);
		Intent intent = new Intent(getApplicationContext(), TimeExpandIntruderActivity.class);
		intent.putExtra("time", log.dateTime);
		intent.putExtra("appName", log.lockName);
		intent.putExtra("path", log.path);
		// The row position travels as "pos" so removePhoto can later drop the same row.
		intent.putExtra("pos", position);
		startActivity(intent);
	}

	class IntruderAdapter extends ArrayAdapter<IntruderLogStore.IntruderLog> {
		IntruderAdapter(List<IntruderLogStore.IntruderLog> logs) {
			// The layout id given here is not used for rows, since getView inflates its own.
			super(TimeAppIntruderActivity.this, R.layout.intruder_list_item, logs);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Only a null convertView is inflated; a recycled row gets its text and thumbnail
			// replaced below.
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.intruder_list_item, parent, false);
			IntruderLogStore.IntruderLog log = getItem(position);
			((TextView) view.findViewById(R.id.intruder_time)).setText(log.dateTime);
			((TextView) view.findViewById(R.id.intruder_app)).setText(log.lockName);
			Glide.with(TimeAppIntruderActivity.this).load(log.path).into((ImageView) view.findViewById(R.id.intruder_thumb));
			return view;
		}
	}
}
