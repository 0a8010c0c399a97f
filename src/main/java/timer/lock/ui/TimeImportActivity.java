package timer.lock.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;

import droid.files.config.AdConfig;
import droid.multiImage.TimeNewImageAlbumActivity;
import droid.multiVideo.TimeNewVideoAlbumActivity;

import org.apache.commons.io.FileUtils;

import velrezo.applock.AppLockUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Brings pictures, videos and new notes into the vault. Picked gallery files are moved into the
 * vault's Pictures or Videos folder, and their old paths are media-scanned so they leave the
 * gallery. RESULT_OK tells the vault to reload.
 */
public class TimeImportActivity extends Activity implements View.OnClickListener {

	public static TimeImportActivity instance;

	static final int PICK_PICTURES = 1;
	static final int PICK_VIDEOS = 2;
	static final int NEW_NOTE = 3;

	Timer timer;

	/**
	 * Scheduled one second after an import screen stops. Like the vault's own check, a call,
	 * another package in front or the screen going off closes the vault, this screen and the
	 * screen that stopped; screen off first starts TimeFirstActivity.
	 */
	public static class ExitCheckTask extends TimerTask {
		private final Activity activity;

		public ExitCheckTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(TELEPHONY_SERVICE);
				PowerManager powerManager = (PowerManager) activity.getSystemService(POWER_SERVICE);
				if (!AppLockUtils.isScreenOn(powerManager))
					activity.startActivity(new Intent(activity.getApplicationContext(), TimeFirstActivity.class));
				else if (!AppLockUtils.isInCall(telephonyManager)
						&& AppLockUtils.getForegroundPackage(activity.getApplicationContext()).equals(activity.getPackageName()))
					return;
				activity.finish();
				instance.finish();
				TimeMainActivity.activeInstance.finish();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Moves the picked files into one vault folder off the UI thread, then returns RESULT_OK.
	 */
	class ImportTask extends AsyncTask<ArrayList<String>, Void, Void> {
		private final String folderName;
		private final String mimeType;
		ProgressDialog progressDialog;

		ImportTask(String folderName, String mimeType) {
			this.folderName = folderName;
			this.mimeType = mimeType;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(TimeImportActivity.this, null, "Importing...", true);
		}

		@Override
		protected Void doInBackground(ArrayList<String>... params) {
			File folder = new File(AdConfig.privateDir, folderName);
			folder.mkdirs();
			for (String path : params[0]) {
				File file = new File(path);
				try {
					FileUtils.moveFile(file, new File(folder, file.getName()));
					AppLockUtils.scanMediaFile(getApplicationContext(), file, mimeType);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		if (AdConfig.privateDir == null)
			AdConfig.privateDir = getFilesDir().getAbsolutePath() + "/locker1762";
		setContentView(R.layout.time_import_activity);
		AppLockUtils.setupRootView(findViewById(R.id.importRoot));
		findViewById(R.id.importPictures).setOnClickListener(this);
		findViewById(R.id.importVideos).setOnClickListener(this);
		findViewById(R.id.newNote).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.importPictures:
			startActivityForResult(new Intent(this, TimeNewImageAlbumActivity.class), PICK_PICTURES);
			break;
		case R.id.importVideos:
			startActivityForResult(new Intent(this, TimeNewVideoAlbumActivity.class), PICK_VIDEOS);
			break;
		case R.id.newNote:
			// ViewNoteActivity deletes this file again if the new note is cancelled.
			File folder = new File(AdConfig.privateDir, "Files");
			folder.mkdirs();
			File note = new File(folder, "Note" + System.currentTimeMillis() + ".txt");
			try {
				note.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this, ViewNoteActivity.class);
			intent.putExtra("filePath", note.getAbsolutePath());
			intent.putExtra("isnew", true);
			startActivityForResult(intent, NEW_NOTE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == PICK_PICTURES)
			new ImportTask("Pictures", "image/*").execute(data.getStringArrayListExtra("paths"));
		else if (requestCode == PICK_VIDEOS)
			new ImportTask("Videos", "video/*").execute(data.getStringArrayListExtra("paths"));
		else if (requestCode == NEW_NOTE) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.schedule(new ExitCheckTask(this), 1000L);
	}
}
