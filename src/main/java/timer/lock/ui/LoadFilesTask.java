/*
 * onPreExecute runs on the UI thread: it shows a loading text, falls back to a default folder and
 * decides whether listAppButton shows. doInBackground then scans the folder off the UI thread and
 * writes the static TimeMainActivity.items and the activity's pendingItems. onPostExecute hands
 * over to showList, which builds a FileListAdapter over the same static list and binds it to the
 * grid or the list. Because items and FileListAdapter.layoutId are static, each run replaces what
 * the previous run left there.
 */
package timer.lock.ui;

import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.filelist.FileListAdapter;

import droid.files.config.AdConfig;

import velrezo.applock.AppLockUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists AdConfig.currentPath in the background into TimeMainActivity.items and pendingItems, then
 * shows them as a grid or a list.
 */
class LoadFilesTask extends AsyncTask<Void, Void, Void> {

	final TimeMainActivity activity;

	LoadFilesTask(final TimeMainActivity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Lists one level only. A base that is missing or no directory lists as empty.
	 */
	private ArrayList<LockItem> scanDirectory(String base) {
		ArrayList<LockItem> items = new ArrayList<LockItem>();
		ArrayList<LockItem> folders = new ArrayList<LockItem>();
		File baseFile = new File(base);
		File[] filesList = baseFile.listFiles();
		if (filesList == null)
			return items;
		for (File file : filesList) {
			if (file.isDirectory()) {
				// The label is the text after the last '/', e.g. "/a/b/Photos" gives "Photos".
				String path = file.getAbsolutePath();
				folders.add(new LockItem(path, false, path.substring(
						path.lastIndexOf("/") + 1, path.length()), false,
						AdConfig.folderIcon));
			}
		}
		// Only flips the order listFiles returned; nothing here sorts by date.
		if (activity.isNewFirst && !folders.isEmpty()) {
			Collections.reverse(folders);
		}
		ArrayList<LockItem> filesInFolder = new ArrayList<LockItem>();
		for (File file : filesList) {
			if (!file.isDirectory()) {
				String path = file.getAbsolutePath();
				String label = file.getName();
				boolean preview = false;
				// A file that matches none of the patterns keeps imageIcon but gets no preview.
				int icon = AdConfig.imageIcon;
				// The checks look for the text anywhere in the absolute path and run in order, so
				// "/a/mp4s/readme.txt" is treated as a video, because the video check comes before
				// the txt check.
				if (path.contains("jpg") || path.contains("jpeg")
						|| path.contains("JPG") || path.contains("JPEG")
						|| path.contains("PNG") || path.contains("png")
						|| path.contains("gif")) {
					icon = AdConfig.imageIcon;
					preview = true;
				} else if (path.contains("mp4") || path.contains("3gp")
						|| path.contains("avi") || path.contains("wmv")
						|| path.contains("mkv")) {
					preview = true;
					icon = AdConfig.videoIcon;
				} else if (path.contains("txt")) {
					icon = AdConfig.textIcon;
				}
				filesInFolder.add(new LockItem(path, true, label, preview,
						icon));
			}
		}
		if (activity.isNewFirst && !filesInFolder.isEmpty()) {
			Collections.reverse(filesInFolder);
		}
		// foldersFirst only decides which block comes first; each block keeps its own, possibly
		// reversed, order.
		if (activity.foldersFirst) {
			items.addAll(folders);
			items.addAll(filesInFolder);
		} else {
			items.addAll(filesInFolder);
			items.addAll(folders);
		}
		return items;
	}

	@Override
	protected Void doInBackground(Void... voids) {
		// showList later reads this same static list to build the adapter.
		TimeMainActivity.items = scanDirectory(AdConfig.currentPath);

		// pendingItems is cleared and refilled with the same LockItem objects, so both lists share
		// them.
		activity.pendingItems.clear();
		for (LockItem item : TimeMainActivity.items) {
			activity.pendingItems.add(item);
		}

		return null;
	}

	@Override
	protected void onPreExecute() {
		activity.emptyText.setVisibility(View.VISIBLE);
		activity.emptyText.setText("Loading data...");
		activity.emptyText.setTypeface(AppLockUtils.typeface);
		// A null path, or one shorter than 5 characters, falls back to locker1762 under
		// getFilesDir; this runs before doInBackground, so the scan sees the fallback.
		if (AdConfig.currentPath == null || AdConfig.currentPath.length() < 5) {
			AdConfig.currentPath = activity.getFilesDir() + "/locker1762";
		}
		File folder = new File(AdConfig.currentPath);
		// The check is by folder name only, so any folder named locker1762 shows listAppButton.
		if (folder.getName().equals("locker1762")) {
			activity.listAppButton.setVisibility(View.VISIBLE);
		} else {
			activity.listAppButton.setVisibility(View.GONE);
		}
		super.onPreExecute();
	}

	protected void showList(Void nothing) {
		// true selects the grid; layoutId is static and is set before the adapter is built so that
		// the adapter picks up the matching item layout.
		if (activity.viewMode) {
			FileListAdapter.layoutId = R.layout.file_item_grid;
			activity.adapter = new FileListAdapter(activity,
					TimeMainActivity.items, false);
			activity.gridView.setVisibility(View.VISIBLE);
			activity.gridView.setAdapter(activity.adapter);
			activity.gridView.setOnItemClickListener(activity);
			activity.gridView.setOnItemLongClickListener(activity);
			// The fade-in runs only when enteringFolder is set, not on plain reloads.
			if (activity.enteringFolder) {
				Animation anim = AnimationUtils.loadAnimation(
						TimeMainActivity.activeInstance, R.anim.abc_fade_in);
				activity.gridView.startAnimation(anim);
			}
		} else {
			FileListAdapter.layoutId = R.layout.file_item_list;
			activity.adapter = new FileListAdapter(activity,
					TimeMainActivity.items, false);
			activity.listView.setVisibility(View.VISIBLE);
			activity.listView.setAdapter(activity.adapter);
			activity.listView.setOnItemClickListener(activity);
			activity.listView.setOnItemLongClickListener(activity);
			if (activity.enteringFolder) {
				Animation anim = AnimationUtils.loadAnimation(
						TimeMainActivity.activeInstance, R.anim.abc_fade_in);
				activity.listView.startAnimation(anim);
			}
		}
		// With items the loading text is hidden; with none it is replaced by the empty-folder
		// string.
		if (TimeMainActivity.items.size() > 0) {
			activity.emptyText.setVisibility(View.GONE);
		} else {
			activity.emptyText.setVisibility(View.VISIBLE);
			activity.emptyText.setText(activity.getResources().getString(
					R.string.file_browse_empty_view_text));
		}
		// showList calls the base onPostExecute itself, so onPostExecute only delegates.
		super.onPostExecute(nothing);
	}

	@Override
	protected void onPostExecute(Void result) {
		showList(result);
	}
}
