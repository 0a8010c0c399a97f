/*
 * Runs a locked-file browser over the folder at AdConfig.currentPath, which defaults to a folder
 * under the app's internal files directory. It shows that folder's entries from the static items
 * list in a list or a grid, and lets the user open, import, move out, delete or restore them. A
 * click either opens a viewer for a file or changes currentPath and reloads. A long press enters a
 * selection mode, and its toolbar actions work on the adapter's selected items. Deletes and
 * restores run as AsyncTasks that touch the disk on a worker thread and then remove finished
 * entries from items on the UI thread. Grid mode, sort order and use counters persist in default
 * SharedPreferences. When the activity stops, a one-shot timer may finish it, and an optional
 * accelerometer listener acts when the phone is laid face down.
 */
package timer.lock.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.filelist.FileListAdapter;

import com.daimajia.numberprogressbar.NumberProgressBar;

import droid.files.config.AdConfig;

import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeListApplicationActivity;
import velrezo.applock.ToastHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import adapter.FolderListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click, item-click and long-click listener, so onClick switches on the
 * view id and onItemClick serves both the list and the grid.
 */
@SuppressLint("NewApi")
public class TimeMainActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener {
	/**
	 * Dispatches on this class's request codes: 98794 from the import button, 9510 from move-out
	 * and 423 from the note viewer. Each success branch empties items and pendingItems and reloads
	 * the folder. Results other than RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 98794) {
				// addCount is not written here. While it stays below 2, every import schedules
				// WelcomeDialogRunnable 2 s later.
				int add_count = prefs.getInt("addCount", 0);
				if (add_count < 2)
					showDelayedPrompt();
				// rateCount counts successful imports. The rate dialog appears when the stored
				// count is 5 or 8 before it is incremented, unless neverRate is set. Example: on
				// the sixth import count reads 5, the dialog shows, and 6 is stored.
				int count = prefs.getInt("rateCount", 0);
				boolean dontRate = prefs.getBoolean("neverRate", false);
				if ((count == 5 || prefs.getInt("rateCount", 0) == 8)
						&& !dontRate)
					AppDialogs.showRateDialog(activeInstance, prefs);
				prefsEditor.putInt("rateCount", ++count);
				prefsEditor.commit();

				// As in every branch here, the shared list is emptied before loadItems lists the
				// folder again.
				items.clear();
				pendingItems.clear();
				showToast("File Added");
				loadItems();
			} else if (requestCode == 9510) {
				// Selection mode is left before reloading because the moved items were chosen in
				// it.
				exitSelectionMode();
				items.clear();
				pendingItems.clear();
				showToast("File(s) Moved");
				loadItems();
			} else if (requestCode == 423) {
				items.clear();
				pendingItems.clear();
				loadItems();
			}
		}
	}

	/**
	 * Set on each click of a file item to its position in the clicked adapter view.
	 */
	static int lastClickedPosition;


	/**
	 * Shared backing list: adapters are built over it, and the tasks, sort listener and folder
	 * navigation edit it in place before notifying the adapter.
	 */
	public static ArrayList<LockItem> items = new ArrayList<LockItem>();
	/**
	 * Cleared together with items on each successful activity result.
	 */
	ArrayList pendingItems = new ArrayList();

	FileListAdapter adapter;
	ListView listView;
	GridView gridView;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * onBackPressed compares the current folder's trimmed name against this, ignoring case, to
	 * choose between going up a level and the exit check.
	 */
	private String rootFolderName = "locker1762";

	/**
	 * True after clicking into a folder, false after going up to a parent.
	 */
	boolean enteringFolder;
	boolean backPressedOnce;
	public static TimeMainActivity activeInstance;

	RelativeLayout adContainer;
	RelativeLayout toolbarNormal, toolbarSelect, toolbarActions;
	FrameLayout gridModeButton, listModeButton;
	PopupWindow sortPopup;
	ImageButton importButton, listAppButton;
	/**
	 * Read in onCreate and stored back plus one in onDestroy; the hint check compares it with 10.
	 */
	int appUseCount;
	TextView emptyText;
	View bannerView;
	/**
	 * One listener instance is shared by both radio groups in the sort popup.
	 */
	RadioGroup.OnCheckedChangeListener sortChangeListener = new SortChangeListener();
	/**
	 * True between enterSelectionMode and exitSelectionMode; onBackPressed checks it before
	 * anything else.
	 */
	boolean selectionMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is up; onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_file_list);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// viewMode is read before the views are set up because it decides below which toggle
		// button is visible.
		viewMode = prefs.getBoolean("isGrid", false);
		isNewFirst = prefs.getBoolean("isNewFirst", false);
		foldersFirst = prefs.getBoolean("foldersFirst", true);
		prefsEditor = prefs.edit();
		// Published statically so nested runnables and listeners, such as HintPromptRunnable and
		// the back-navigation animation, can reach the running instance.
		activeInstance = this;
		adContainer = (RelativeLayout) this.findViewById(R.id.adContainer);
		// Ad failures are swallowed so the file list still loads. The banner container becomes
		// visible only when AdLoadedListener sees a loaded ad.
		try {
			mAdView = (AdView) findViewById(R.id.adView);
			AdRequest request = new AdRequest.Builder().build();
			mAdView.loadAd(request);
			mAdView.setAdListener(new AdLoadedListener());
		} catch (Exception e) {
		}
		try {
			// The interstitial is requested now but shown only on the confirming second back press
			// in handleBackExit.
			interstitial = new InterstitialAd(this.getApplicationContext());
			interstitial.setAdUnitId(this.getResources().getString(
					R.string.ad_page_view_id));
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
		} catch (Exception e) {
		}
		bannerView = this.findViewById(R.id.bannersLayout);
		AppLockUtils.setupRootView(bannerView);
		emptyText = (TextView) this.findViewById(R.id.percentage);
		emptyText.setVisibility(View.VISIBLE);
		((TextView) this.findViewById(R.id.dialogText))
				.setTypeface(AppLockUtils.typeface);
		((TextView) this.findViewById(R.id.selectCount))
				.setTypeface(AppLockUtils.typeface);

		appUseCount = prefs.getInt("appUse", 0);
		// && binds tighter than ||, so the hint shows when showHinttNew is true, or when
		// forgetHintNew is false and appUse is exactly 10. Example: showHinttNew false,
		// forgetHintNew false and appUse 10 gives true, and the dialog is posted one second later.
		if (prefs.getBoolean("showHinttNew", true)
				|| !prefs.getBoolean("forgetHintNew", false)
				&& appUseCount == 10)
		{
			Handler mHandler = new Handler();
			mHandler.postDelayed(new HintPromptRunnable(), 1000);
		}
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Static flag on the adapter, cleared here and wherever the layout or the folder changes.
		FileListAdapter.viewsInitialized = false;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The screen size is kept in static AdConfig fields so code outside this activity can read
		// it.
		AdConfig.screenHeight = metrics.heightPixels;
		AdConfig.screenWidth = metrics.widthPixels;

		toolbarSelect = (RelativeLayout) findViewById(R.id.toolbarSelect);
		toolbarSelect.setBackgroundColor(getResources().getColor(
				R.color.tab_highlight));
		toolbarNormal = (RelativeLayout) findViewById(R.id.toolbar_normal);
		toolbarActions = (RelativeLayout) findViewById(R.id.toolbar_actions);

		// currentPath is static and is null only on first use, so a recreated activity reopens the
		// last folder instead of the root.
		if (AdConfig.currentPath == null)
			AdConfig.currentPath = this.getFilesDir() + "/" + rootFolderName;
		File root = new File(AdConfig.currentPath);

		// Creates the root, with any missing parents, on first run so there is a folder to list.
		if (!root.exists())
			root.mkdirs();
		importButton = (ImageButton) findViewById(R.id.importButton);
		importButton.setOnClickListener(this);

		gridModeButton = (FrameLayout) findViewById(R.id.grid_button);
		gridModeButton.setOnClickListener(this);
		listModeButton = (FrameLayout) findViewById(R.id.list_button);
		listModeButton.setOnClickListener(this);
		findViewById(R.id.backButton).setOnClickListener(this);
		findViewById(R.id.settingsButton).setOnClickListener(this);
		findViewById(R.id.sortButton).setOnClickListener(this);
		findViewById(R.id.donotMoveButton).setOnClickListener(this);
		findViewById(R.id.unhideButton).setOnClickListener(this);
		findViewById(R.id.moveOutButton).setOnClickListener(this);
		findViewById(R.id.deleteButton).setOnClickListener(this);
		findViewById(R.id.helpBtn).setOnClickListener(this);
		listAppButton = (ImageButton) this.findViewById(R.id.listAppButton);
		listAppButton.setOnClickListener(this);

		listView = (ListView) this.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		gridView = (GridView) this.findViewById(R.id.gridview);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		// In grid mode the list button is shown, so the visible toggle always offers the other
		// mode.
		if (viewMode) {
			listModeButton.setVisibility(FrameLayout.VISIBLE);
			gridModeButton.setVisibility(FrameLayout.GONE);
		} else {
			gridModeButton.setVisibility(FrameLayout.VISIBLE);
			listModeButton.setVisibility(FrameLayout.GONE);
		}
		loadItems();

		// When isNew is set, TimeAppIntruderActivity is opened on top right after the list starts
		// loading.
		boolean launchHome = prefs.getBoolean("isNew", false);
		if (launchHome)
			startActivity(new Intent(getApplicationContext(),
					TimeAppIntruderActivity.class));
		
		try 
		{
			// sensorManager is assigned only in this branch, so onStop and onResume skip the
			// listener when faceDown is off. On a device with no accelerometer, get(0) throws and
			// the catch leaves the feature unregistered.
			if (prefs.getBoolean("faceDown", false)) 
			{
				// selectedPos picks the action GestureSensorListener runs: 0 opens the home
				// screen, 1 launches a stored package, 2 opens a stored URL.
				lockAction = prefs.getInt("selectedPos", 0);
				sensorManager = (SensorManager) this
						.getSystemService(Context.SENSOR_SERVICE);
				gestureSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);

				sensorManager.registerListener(gestureListener, gestureSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Empties dir depth first. Each subdirectory is emptied by the recursive call before its own
	 * delete, because File.delete removes only empty directories. dir itself is kept, and callers
	 * delete it afterwards.
	 */
	private void deleteRecursively(File dir) {
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				deleteRecursively(file);
				file.delete();
			} else
				file.delete();
		}
	}

	/**
	 * Carries the message into the delayed post made by showToast.
	 */
	class ToastRunnable implements Runnable {
		private final String message;

		ToastRunnable(String message) {
			this.message = message;
		}

		public void run() {
			Toast.makeText(TimeMainActivity.this, message, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Shows a long toast one second later through a Handler bound to the calling thread's looper,
	 * so it must be called from a looper thread such as the UI thread.
	 */
	public void showToast(String message) {
		Handler mHandler = new Handler();
		mHandler.postDelayed(new ToastRunnable(message), 1000);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Stops listening to the accelerometer while the activity is not visible. It then arms a
	 * single LockCheckTask one second out, cancelling any earlier timer first so only one check is
	 * pending.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (sensorManager != null)
				sensorManager.unregisterListener(gestureListener);
		} catch (Exception e) {
		}
		if (telephonyManager != null) {
			if (timer != null)
				timer.cancel();
			timer = new Timer();
			timer.schedule(new LockCheckTask(), 1000);
		}
	}

	/**
	 * Re-registers the sensor listener removed in onStop and repeats the banner setupRootView call
	 * from onCreate each time the activity returns.
	 */
	@Override
	protected void onResume() {
		if (bannerView != null)
			AppLockUtils.setupRootView(bannerView);

		if (prefs == null)
			prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		try {
			if (sensorManager != null)
				sensorManager.registerListener(gestureListener, gestureSensor,
						SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
		}
		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	/**
	 * Counts one use per destroyed instance; the next onCreate reads the count as appUseCount.
	 */
	@Override
	protected void onDestroy() {
		if (prefsEditor != null) {
			prefsEditor.putInt("appUse", appUseCount + 1);
			prefsEditor.commit();
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}

	/**
	 * Items with enabled true are files and open a viewer chosen by item.position. Other items are
	 * folders, and their title becomes the new currentPath. Exceptions, including a failed cast,
	 * are swallowed.
	 */
	@Override
	public void onItemClick(AdapterView adapter, View view, int pos, long id) {
		try {
			LockItem item =(LockItem) adapter.getItemAtPosition(pos);
			if (item.enabled)
			{
				lastClickedPosition = pos;
				// position holds an icon type compared against AdConfig constants, and a file
				// matching none of the three does nothing. Only the note viewer is started for a
				// result, so closing it reloads the folder through code 423.
				if (item.position == AdConfig.textIcon) {
					Intent viewNote = new Intent(getApplicationContext(),
							ViewNoteActivity.class);
					viewNote.putExtra("filePath", item.title);
					startActivityForResult(viewNote, 423);

				} else if (item.position == AdConfig.imageIcon) {
					Intent viewImage = new Intent(getApplicationContext(),
							ViewImageActivity.class);
					viewImage.putExtra("name", item.packageName);
					startActivity(viewImage);
				}
				else if (item.position == AdConfig.videoIcon) {
					Intent viewVideo = new Intent(getApplicationContext(),
							VideoViewNEWActivity.class);
					viewVideo.putExtra("videoPath", item.title);
					startActivity(viewVideo);
				}
			} else {
				// Entering a folder: the shared list is emptied and the adapter flag reset before
				// the new path is loaded in the background.
				FileListAdapter.viewsInitialized = false;
				items.clear();
				AdConfig.currentPath = item.title;
				animateUp = false;
				enteringFolder = true;
				loadItems();

			}
		} catch (Exception e) {
		}
	}

	private void loadItems() {
		// loads the current folder in the background
		new LoadFilesTask(this).execute();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		
		// Finishes with a slide transition instead of stepping up a folder as the system back key
		// does.
		case R.id.backButton:
           finish();
           
           overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
           
			break;

		case R.id.helpBtn:
			AppDialogs.showWelcomeDialog(this, prefsEditor);
			break;

		case R.id.grid_button:
			// The choice is persisted and the static layoutId switched before a new adapter is
			// built over the same items list, so the grid uses image_item rows.
			viewMode = true;
			prefsEditor.putBoolean("isGrid", viewMode);
			prefsEditor.commit();
			FileListAdapter.layoutId = R.layout.image_item;

			FileListAdapter.viewsInitialized = false;
			listModeButton.setVisibility(FrameLayout.VISIBLE);
			gridModeButton.setVisibility(FrameLayout.GONE);
			adapter = new FileListAdapter(this, items, false);
			gridView.setAdapter(adapter);
			gridView.setVisibility(GridView.VISIBLE);
			listView.setVisibility(ListView.GONE);
			break;

		// Mirror of grid_button: list_item rows, with the adapter moved onto the ListView.
		case R.id.list_button:
			viewMode = false;
			prefsEditor.putBoolean("isGrid", viewMode);
			prefsEditor.commit();
			FileListAdapter.layoutId = R.layout.list_item;
			FileListAdapter.viewsInitialized = false;
			listModeButton.setVisibility(FrameLayout.GONE);
			gridModeButton.setVisibility(FrameLayout.VISIBLE);
			adapter = new FileListAdapter(this, items, false);

			listView.setAdapter(adapter);
			listView.setVisibility(ListView.VISIBLE);
			gridView.setVisibility(GridView.GONE);
			break;

		case R.id.settingsButton:
			Intent GotoSetting = new Intent(getApplicationContext(),
					TimeSettingActivity.class);
			startActivity(GotoSetting);
			overridePendingTransition(R.anim.slide_in_right,android.R.anim.fade_out);
			break;

		case R.id.sortButton:
			showSortPopup();
			break;

		case R.id.importButton:
			Intent gotoGallery = new Intent(getApplicationContext(),
					TimeImportActivity.class);
			// The result comes back through onActivityResult with code 98794.
			startActivityForResult(gotoGallery, 98794);
			break;

		case R.id.listAppButton:
			Intent applockIntent = new Intent(activeInstance, TimeListApplicationActivity.class);
			startActivity(applockIntent);
			break;

		case R.id.donotMoveButton:
			exitSelectionMode();
			break;

		case R.id.unhideButton:
			// restorePath may be null or left over from an earlier export; the default is a named
			// folder at the root of external storage.
			if (AdConfig.restorePath == null) {
				AdConfig.restorePath = Environment.getExternalStorageDirectory()
						+ "/" + this.getResources().getString(R.string.restore_folder_name);
			}

			// These two lists run in parallel: the label at index i in availableFolders maps to
			// the path at index i in restorePath. RestoreFolderClickListener reads that path by
			// the clicked position.
			final ArrayList restorePath = new ArrayList();
			final ArrayList<String> availableFolders = new ArrayList<String>();
			availableFolders.add("Timer folder (internal memory)");
			restorePath.add(AdConfig.restorePath);
			File[] externalDirs = ContextCompat.getExternalFilesDirs(this.getApplicationContext(),
					"Timer");
			// getExternalFilesDirs returns one entry per storage volume, and index 1, when
			// present, is used as the second volume. Its app-specific suffix is stripped to reach
			// the volume root. Example: /storage/X/Android/data/<package>/files/Timer becomes
			// /storage/X/Timer.
			if (externalDirs != null && externalDirs.length > 1) {
				String publicFolder = new File(externalDirs[1], "")
						.getAbsolutePath();
				publicFolder = publicFolder.replace("/Android/data/"
						+ this.getPackageName() + "/files", "");
				// If the package name is still in the path, the strip did not match, and that
				// volume is not offered.
				if (!publicFolder.contains(this.getPackageName())) {
					availableFolders.add("Timer folder (external sdcard)");
					restorePath.add(publicFolder);
				}
			}
			final Dialog folderDialog = new Dialog(this, R.style.NoTitleDialog);
			View folderDialogView = getLayoutInflater().inflate(
					R.layout.dialog_folder_list, null);
			((TextView) folderDialogView.findViewById(R.id.dialogText))
					.setTypeface(AppLockUtils.typeface);
			ListView folderList = (ListView) folderDialogView
					.findViewById(R.id.folderList);
			folderList.setAdapter(new FolderListAdapter(availableFolders,
					restorePath, this.getApplicationContext()));
			folderList.setOnItemClickListener(new RestoreFolderClickListener(
					folderDialog, restorePath));

			folderDialog.setContentView(folderDialogView);
			folderDialog.show();

			break;

		// OK runs DeleteConfirmListener on the adapter's current selection; the other button only
		// closes the dialog.
		case R.id.deleteButton:
			final Dialog deleteDialog = new Dialog(this, R.style.NoTitleDialog);
			View deleteDialogView = getLayoutInflater().inflate(
					R.layout.dialog_delete, null);
			((TextView) deleteDialogView.findViewById(R.id.dialogText))
					.setTypeface(AppLockUtils.typeface);
			((TextView) deleteDialogView.findViewById(R.id.dialogMessage))
					.setTypeface(AppLockUtils.typeface);
			deleteDialog.setContentView(deleteDialogView);
			deleteDialogView.findViewById(R.id.okButton)
					.setOnClickListener(new DeleteConfirmListener(deleteDialog));

			deleteDialogView.findViewById(R.id.donotMoveButton)
					.setOnClickListener(new DismissClickListener(deleteDialog));

			deleteDialog.show();
			break;

		case R.id.moveOutButton:
			// This local list shadows the pendingItems field and holds the selected paths. They go
			// to the move activity as an extra, and the result returns with code 9510.
			ArrayList pendingItems = adapter.getSelectedPaths();
			if (pendingItems.size() > 0) {
				Intent moveToIntent = new Intent(getApplicationContext(),
						TimeMoveFileActivity.class);
				moveToIntent.putExtra("filePaths", pendingItems);
				startActivityForResult(moveToIntent, 9510);
			} else
				showToast("Select atleast one item");
			break;

		default:
			break;
		}
	}

	/**
	 * Shows the empty-folder text when the adapter has no rows. It never hides the text, so a
	 * non-empty folder leaves it as it was.
	 */
	private void updateEmptyView() {
		if (adapter.getCount() < 1) {
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText(getResources().getString(R.string.delete_empty));
		}
	}

	/**
	 * WelcomeDialogRunnable is posted two seconds out on the calling thread's handler.
	 */
	void showDelayedPrompt() {
		Handler mHandler = new Handler();
		mHandler.postDelayed(new WelcomeDialogRunnable(this), 2000);
	}

	/**
	 * Posted by onCreate one second after start.
	 */
	class HintPromptRunnable implements Runnable {
		public void run() {
			AppDialogs.showHintDialog(activeInstance, prefsEditor);
		}
	}

	/**
	 * A first press at the root only sets backPressedOnce and posts ResetFlagRunnable two seconds
	 * later. A press while the flag is set shows the interstitial if it has loaded, then exits
	 * through Activity.onBackPressed, bypassing this class's override.
	 */
	private void handleBackExit() {
		if (backPressedOnce) {
			try {
				if (interstitial != null)
					if (interstitial.isLoaded())
						interstitial.show();
			} catch (Exception e) {
			}
			super.onBackPressed();
		} else {
			backPressedOnce = true;
			Toast.makeText(this, "back twice to exit", Toast.LENGTH_SHORT)
					.show();
			new Handler().postDelayed(new ResetFlagRunnable(this), 2000);
		}
	}

	/**
	 * Reverses enterSelectionMode. It restores the normal dark status bar on Lollipop and later,
	 * hides the adapter's per-item menu and drops the selection. It then fades the import and
	 * app-list buttons back in and plays the hide animation on the action toolbar.
	 */
	private void exitSelectionMode() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = TimeMainActivity.this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(TimeMainActivity.this.getResources()
					.getColor(R.color.toolbar_dark));
		}
		selectionMode = false;
		adapter.setMenuVisibility(View.GONE);
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
		toolbarNormal.setVisibility(View.VISIBLE);
		importButton.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in));
		if (listAppButton.getVisibility() == View.VISIBLE)
			listAppButton.startAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.fade_in));
		Animation animationHide = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.action_hide);
		animationHide.setAnimationListener(new HideAnimationListener(this));
		toolbarActions.startAnimation(animationHide);

		toolbarSelect.setVisibility(View.VISIBLE);
		toolbarSelect.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.toolbar_show));
	}

	/**
	 * pos indexes the shared items list; the disk work happens in DeleteSingleTask.
	 */
	public void deleteItem(int pos) {
		DeleteSingleTask singleDeleteTask = new DeleteSingleTask(
				items.get(pos));
		singleDeleteTask.execute();
	}

	/**
	 * Makes sure restorePath is set before RestoreSingleTask rewrites source paths onto it.
	 */
	public void exportItem(int pos) {
		if (AdConfig.restorePath == null) {
			AdConfig.restorePath = Environment.getExternalStorageDirectory()
					+ "/" + this.getResources().getString(R.string.restore_folder_name);
		}
		RestoreSingleTask singleRestoreTask = new RestoreSingleTask(
				items.get(pos));
		singleRestoreTask.execute();
	}

	/**
	 * Inserts the new entry at index 0 so it is listed first, then refreshes the current adapter.
	 */
	public void addIntruderSelfie(String path) {
		items.add(0, new LockItem(path, false, "IntruderSelfie", false,
				AdConfig.imageIcon));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Deletes one item from disk on a worker thread, then removes it from the shared list on the
	 * UI thread. The dialog is not cancelable, so it blocks input while the delete runs.
	 */
	public class DeleteSingleTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		LockItem item;

		public DeleteSingleTask(LockItem item) {
			this.item = item;
		}

		/**
		 * Runs on the worker thread; a directory is emptied by deleteRecursively and then removed
		 * itself.
		 */
		protected Void deleteSingle(Void... values) {
			File file = new File(item.title);
			if (file.isDirectory()) {
				deleteRecursively(file); // deletes all files and folders under,
											// leaves the root folder
				file.delete(); // deletes the root folder

			} else {
				file.delete();
			}

			return null;
		}

		/**
		 * Runs on the UI thread after the delete. Dismissal errors are ignored so the list update
		 * still happens.
		 */
		protected void onDeleteSingleFinished(Void result) {
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception e) {
			}
			items.remove(item);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... values) {
			return deleteSingle(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			onDeleteSingleFinished(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TimeMainActivity.this);
			progressDialog.setTitle("Please wait...");
			progressDialog
					.setMessage("It takes a while, depending on file size");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();

			super.onPreExecute();

		}
	}

	/**
	 * Removes item from the shared list and toasts a second later; no disk work happens here.
	 */
	public void removeDeleted(LockItem item) {
		items.remove(item);
		adapter.notifyDataSetChanged();
		showToast("File Deleted");
	}

	/**
	 * Moves one file or folder out of the locker into restorePath, keeping its path relative to
	 * currentPath, and reports per-file copy percentages as strings.
	 */
	class RestoreSingleTask extends AsyncTask<Void, String, File> {
		ProgressDialog progressDialog;
		LockItem item;
		int fileCount;
		String mimeType;

		public RestoreSingleTask(LockItem item) {
			this.item = item;
			File file = new File(item.title);
			countFiles(file);
		}

		/**
		 * Adds one for every entry, files and directories alike, and recurses into each directory.
		 * Example: a folder holding a.jpg and sub/b.jpg gives fileCount 3.
		 */
		private void countFiles(File folder) {
			File[] filesArray = folder.listFiles();
			if (filesArray != null) {
				for (int i = 0; i < filesArray.length; i++) {
					fileCount += 1;
					File next = filesArray[i];
					if (next.isDirectory())
						countFiles(next);
				}
			}
		}

		/**
		 * Restores every file under file depth first and deletes each subdirectory once it has
		 * been emptied; file itself is left for the caller.
		 */
		private void restoreDirectory(File file) {
			File[] files = file.listFiles();
			for (File curFile : files) {
				if (curFile.isDirectory()) {
					restoreDirectory(curFile);
					curFile.delete();
				} else {
					restoreFile(curFile);
				}
			}
		}

		/**
		 * The extension is the lowercase text after the last dot, so photo.JPG gives jpg and a
		 * name with no dot gives the whole name. Only image and video extensions get a MIME type,
		 * and only those are passed to the media scanner.
		 */
		private void restoreFile(File file) {
			String path = file.getAbsolutePath();
			String filename = file.getName().toLowerCase();
			String ext = filename.substring(filename.lastIndexOf(".") + 1,
					filename.length()); // file extension
			if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")
					|| ext.equals("gif"))
				mimeType = "image/*";
			else if (ext.equals("mp4") || ext.equals("3gp")
					|| ext.equals("avi") || ext.equals("mkv")
					|| ext.equals("wmv"))
				mimeType = "video/*";
			else if (ext.equals("txt"))
				mimeType = "";
			else
				mimeType = "";

			// The destination mirrors the source with the currentPath prefix swapped for
			// restorePath. Example: <currentPath>/trip/a.jpg becomes <restorePath>/trip/a.jpg, and
			// missing parent folders are created next.
			File destinationFile = new File(path.replace(AdConfig.currentPath,
					AdConfig.restorePath));
			if (!destinationFile.getParentFile().exists())
				destinationFile.getParentFile().mkdirs();

			// renameTo is tried first because it moves without copying when both paths are on one
			// file system. When it returns false, the bytes are copied in 1 KB chunks.
			if (!file.renameTo(destinationFile)) {
				InputStream is = null;
				OutputStream os = null;
				try {
					is = new FileInputStream(file);
					os = new FileOutputStream(destinationFile);
					byte[] buff = new byte[1024];
					long progress = 0L;
					int read = 0;
					int total = is.available();
					while ((read = is.read(buff)) != -1) {
						progress += read;
						// Percent of the available() byte count read so far. Example: total 4096
						// after two 1024-byte reads gives progress 2048, and 50 is published.
						int percentage = (int) (progress * 100 / total);
						publishProgress("" + percentage);
						os.write(buff, 0, read);
					}
					os.flush();
					os.close();
					is.close();
					// The source is removed only after the copy is flushed and closed. forceDelete
					// throws if the file still cannot go, which moves control to the fallback
					// below.
					if (!file.delete())
						FileUtils.forceDelete(file);
					// length > 2 skips the empty MIME type given to text and unknown files.
					if (mimeType.length() > 2)
						AppLockUtils.scanMediaFile(getApplicationContext(),
								destinationFile, mimeType);
				} catch (Exception e) {
					// On any failure both streams are closed quietly and commons-io moveFile is
					// tried as a second route. If that also fails, a toast is posted to the UI
					// thread, since this code runs on the worker.
					IOUtils.closeQuietly(is);
					IOUtils.closeQuietly(os);
					try {
						FileUtils.moveFile(file, destinationFile);
						if (mimeType.length() > 2)
							AppLockUtils.scanMediaFile(getApplicationContext(),
									destinationFile, mimeType);
					} catch (IOException e1) {
						runOnUiThread(new RestoreErrorToast());
					}
				}
			}
		}

		class RestoreErrorToast implements Runnable {
			public void run() {
				Toast.makeText(getApplicationContext(),
						"Exception,File Export Failed..", Toast.LENGTH_LONG)
						.show();
			}
		}

		/**
		 * A non-empty folder is restored file by file and then removed. An empty folder is just
		 * deleted, and a plain file is moved directly.
		 */
		protected File restoreSingle(Void... values) {
			File file = new File(item.title);
			if (file.isDirectory()) {
				if (file.list().length > 0) {
					restoreDirectory(file);
					file.delete();
				} else {
					file.delete();
				}

			} else {
				restoreFile(file);
			}

			return file;
		}

		/**
		 * Resets restorePath to the default external folder for the next restore, then removes the
		 * item from the shared list and confirms with a toast.
		 */
		protected void onRestoreFinished(File file) {
			try {
				AdConfig.restorePath = Environment.getExternalStorageDirectory()
						+ "/" + TimeMainActivity.this.getResources().getString(R.string.restore_folder_name);
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception e) {
			}
			items.remove(item);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			AppLockUtils.scanMediaFile(getApplicationContext(), file, mimeType);
			Toast.makeText(TimeMainActivity.this, "File restored", Toast.LENGTH_LONG).show();
			super.onPostExecute(file);
		}

		/**
		 * Percentages arrive as strings from publishProgress and are parsed back to int for the
		 * dialog bar.
		 */
		protected void updateProgress(String... progress) {
			progressDialog.setProgress(Integer.parseInt(progress[0]));
			super.onProgressUpdate(progress);
		}

		@Override
		protected File doInBackground(Void... values) {
			return restoreSingle(values);
		}

		@Override
		protected void onPostExecute(File file) {
			onRestoreFinished(file);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			updateProgress(progress);
		}

		@Override
		protected void onPreExecute() {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)//setting themecolor to dialog
				this.progressDialog =new ProgressDialog (TimeMainActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
			else
				this.progressDialog = new ProgressDialog(TimeMainActivity.this);
			
			progressDialog.setCancelable(false);
			progressDialog.setTitle("Restoring ...");
			progressDialog.setMessage("please do not press home button or Lock the screen.");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();

			super.onPreExecute();

		}

	}

	/**
	 * Handles a pick in the restore-target dialog. It stores the chosen path in
	 * AdConfig.restorePath, creates that folder if needed and starts RestoreTask on the selected
	 * items. With nothing selected, it only shows a toast.
	 */
	class RestoreFolderClickListener implements OnItemClickListener {
		private final ArrayList paths;
		private final Dialog dialog;

		RestoreFolderClickListener(Dialog dialog, ArrayList availablePaths) {
			this.paths = availablePaths;
			this.dialog = dialog;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			dialog.dismiss();
			AdConfig.restorePath = (String) paths.get(pos);
			ArrayList pendingItems = adapter
					.getSelectedItems();
			if (pendingItems.size() < 1) {
				ToastHelper.showToast(TimeMainActivity.this,
						"No items selected to restore");
			} else {
				// Falls back to the default external folder when the picked entry is null.
				if (AdConfig.restorePath == null) {
					AdConfig.restorePath = Environment.getExternalStorageDirectory()
							+ "/"
							+ TimeMainActivity.this.getResources().getString(R.string.restore_folder_name);
				}
				// Created up front so later mkdirs calls only have to build subfolders.
				File restoreFolder = new File(AdConfig.restorePath);
				if (!restoreFolder.exists())
					restoreFolder.mkdirs();
				RestoreTask restoreTask = new RestoreTask(
						pendingItems);
				restoreTask.execute();
			}

		}

	}

	/**
	 * Closes the dialog it was given and does nothing else.
	 */
	class DismissClickListener implements View.OnClickListener {
		private final Dialog dialog;

		DismissClickListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			dialog.dismiss();
		}

	}

	/**
	 * Reads the selection before dismissing, so DeleteTask gets the items chosen when OK was
	 * pressed.
	 */
	class DeleteConfirmListener implements View.OnClickListener {
		private final Dialog dialog;

		DeleteConfirmListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			ArrayList pendingDeletions = adapter
					.getSelectedItems();
			dialog.dismiss();
			if (pendingDeletions.size() < 1) {
				ToastHelper.showToast(TimeMainActivity.this,
						"No items selected to delete");
			} else {
				DeleteTask deleteTask = new DeleteTask(
						pendingDeletions);
				deleteTask.execute();
			}
		}
	}

	/**
	 * Same as removeDeleted but with an export message; the disk work is done elsewhere.
	 */
	public void removeExported(LockItem item) {
		items.remove(item);
		adapter.notifyDataSetChanged();
		showToast("File Exported");
	}

	/**
	 * firstSelection is the long-pressed position and is marked selected; a negative value opens
	 * selection mode with nothing selected. The adapter shows per-item menus, and on Lollipop and
	 * later the status bar turns darker.
	 */
	private void enterSelectionMode(int firstSelection) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = TimeMainActivity.this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(TimeMainActivity.this.getResources()
					.getColor(R.color.toolbar_darker));
		}
		toolbarActions.setVisibility(View.VISIBLE);
		importButton.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out));
		Animation animationFadeOut = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out);
		if (listAppButton.getVisibility() == View.VISIBLE)
			listAppButton.startAnimation(animationFadeOut);
		Animation animationShow = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.action_show);
		animationShow.setAnimationListener(new ResetAnimationListener(this));
		toolbarSelect.startAnimation(animationShow);
		toolbarActions.startAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.menu_show));

		adapter.setMenuVisibility(View.VISIBLE);
		if (firstSelection >= 0)
			adapter.setItemSelected(firstSelection);

		adapter.notifyDataSetChanged();
		selectionMode = true;
	}

	/**
	 * Returning true consumes the long press, so no item click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
			long id) {
		enterSelectionMode(pos);
		return true;
	}

	/**
	 * Fetched in onCreate and read by LockCheckTask off the UI thread.
	 */
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	Timer timer;

	/**
	 * Runs once on the Timer's own thread, one second after onStop. It finishes the activity when
	 * isInCall is true or another package is in the foreground. When the screen is off, it
	 * finishes and opens TimeFirstActivity with CLEAR_TOP.
	 */
	class LockCheckTask extends TimerTask {
		@Override
		public void run() {
			try {
				if (AppLockUtils.isInCall(telephonyManager)
						|| !AppLockUtils
								.getForegroundPackage(getApplicationContext())
								.equals(getPackageName())) {

					TimeMainActivity.this.finish();

				}

				// Independent of the first check, so both may call finish in the same run.
				if (!AppLockUtils.isScreenOn(powerManager)) {
					TimeMainActivity.this.finish();
					Intent intent = new Intent(
							getApplicationContext(),
							TimeFirstActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					TimeMainActivity.this.startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// for ad sdk
	AdView mAdView;
	private InterstitialAd interstitial;
	Sensor gestureSensor;
	SensorManager sensorManager;
	/**
	 * Latch so one turn face down fires the action once; it is cleared when z rises to -9 or
	 * above.
	 */
	boolean gestureTriggered;
	public int lockAction;
	String lastUrl;
	/**
	 * true for grid, false for list; persisted under isGrid.
	 */
	boolean viewMode;

	private SensorEventListener gestureListener = new GestureSensorListener();

	/**
	 * Sort settings loaded in onCreate and saved by SortChangeListener.
	 */
	boolean isNewFirst, foldersFirst;

	/**
	 * Deletes each selected item on a worker thread and publishes how many are done against a
	 * maximum of the item count. Example: three items publish 1, 2 and 3.
	 */
	class DeleteTask extends AsyncTask<Void, Integer, Void> {
		ProgressDialog progressDialog;
		/**
		 * Shadows the activity's static items, so TimeMainActivity.items is named explicitly
		 * wherever the shared list is meant.
		 */
		ArrayList items;

		public DeleteTask(ArrayList items) {
			this.items = items;
		}

		protected Void deleteAll(Void... values) {
			int deletedItemsCount = 0;
			for (int i = 0; i < items.size(); i++) {
				File file = new File(
						((LockItem) items.get(i)).title);
				if (file.isDirectory()) {
					deleteRecursively(file); // deletes all files and folders
												// under, leaves the root folder
					file.delete(); // deletes the root folder
					deletedItemsCount += 1;
					publishProgress(deletedItemsCount);
				} else {
					file.delete();
					deletedItemsCount += 1;
					publishProgress(deletedItemsCount);
				}
			}
			return null;
		}

		protected void onDeleteFinished(Void values) {
			try {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception e) {
			}
			// The shown list changes here on the UI thread, and the adapter is told at once.
			TimeMainActivity.items.removeAll(items);
			// Selection mode ends here because the deleted items were the selection.
			exitSelectionMode();
			adapter.notifyDataSetChanged();
			updateEmptyView();
			super.onPostExecute(values);
		}

		/**
		 * Runs on the UI thread with the running count of deleted items.
		 */
		protected void updateDeleteProgress(Integer... progress) {
			progressDialog.setProgress(progress[0]);
			super.onProgressUpdate(progress);
		}

		@Override
		protected Void doInBackground(Void... values) {
			return deleteAll(values);
		}

		@Override
		protected void onPostExecute(Void values) {
			onDeleteFinished(values);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateDeleteProgress(progress);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TimeMainActivity.this);
			progressDialog.setTitle("Please wait...");
			progressDialog
					.setMessage("It takes a while, depending on file size");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			// Max is the number of items, so the bar reads count over total.
			progressDialog.setMax(items.size());
			super.onPreExecute();
		}
	}

	/**
	 * Restores the selected items into restorePath one at a time. The dialog shows item
	 * currentIndex of totalCount and a per-file percentage on a NumberProgressBar.
	 */
	class RestoreTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * One-based index of the item being restored, shown as x/total.
		 */
		int currentIndex = 1;
		int totalCount;
		ArrayList items;
		NumberProgressBar progressBar;
		ProgressDialog progressDialog;
		TextView counterText;
		/**
		 * Highest percentage shown for the current file; -1 lets the next 0 through after a reset.
		 */
		int lastProgress = -1;
		String mimeType;

		public RestoreTask(ArrayList items) {
			this.items = items;
		}

		/**
		 * Same move-then-copy logic as RestoreSingleTask.restoreFile, but it publishes integer
		 * percentages.
		 */
		private void restoreFile(File file) {
			String path = file.getAbsolutePath();
			String filename = file.getName().toLowerCase();
			String ext = filename.substring(filename.lastIndexOf(".") + 1,
					filename.length()); // file extension
			if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")
					|| ext.equals("gif"))
				mimeType = "image/*";
			else if (ext.equals("mp4") || ext.equals("3gp")
					|| ext.equals("avi") || ext.equals("mkv")
					|| ext.equals("wmv"))
				mimeType = "video/*";
			else if (ext.equals("txt"))
				mimeType = "";
			else
				mimeType = "";
			File destinationFile = new File(path.replace(AdConfig.currentPath,
					AdConfig.restorePath));
			if (!destinationFile.getParentFile().exists())
				destinationFile.getParentFile().mkdirs();

			if (!file.renameTo(destinationFile)) {
				InputStream is = null;
				OutputStream os = null;
				try {
					is = new FileInputStream(file);
					os = new FileOutputStream(destinationFile);
					byte[] buff = new byte[1024];
					long progress = 0L;
					int read = 0;
					int total = is.available();
					while ((read = is.read(buff)) != -1) {
						progress += read;
						int percentage = (int) (progress * 100 / total);
						publishProgress(percentage);
						os.write(buff, 0, read);
					}
					os.flush();
					os.close();
					is.close();
					if (!file.delete())
						FileUtils.forceDelete(file);
					if (mimeType.length() > 2)
						AppLockUtils.scanMediaFile(getApplicationContext(),
								destinationFile, mimeType);
				} catch (Exception e) {
					IOUtils.closeQuietly(is);
					IOUtils.closeQuietly(os);
					try {
						FileUtils.moveFile(file, destinationFile);
						if (mimeType.length() > 2)
							AppLockUtils.scanMediaFile(getApplicationContext(),
									destinationFile, mimeType);
					} catch (IOException e1) {
						runOnUiThread(new ExportErrorToast());
					}
				}
			}
		}

		class ExportErrorToast implements Runnable {
			public void run() {
				Toast.makeText(getApplicationContext(),
						"Exception,File Export Failed..", Toast.LENGTH_LONG)
						.show();
			}
		}

		private void restoreDirectory(File file) {
			File[] files = file.listFiles();

			for (File curFile : files) {

				if (curFile.isDirectory()) {
					restoreDirectory(curFile);
					curFile.delete();
				} else {
					// Resetting to -1 and publishing 0 restarts the bar from zero for each file in
					// the folder.
					lastProgress = -1;
					publishProgress(0);
					restoreFile(curFile);
				}
			}

		}

		/**
		 * For each item, posts a counter update to the UI thread, moves the file or folder, then
		 * resets the bar and advances currentIndex.
		 */
		protected Void restoreAll(Void... values) {

			for (int i = 0; i < items.size(); i++) {
				File file = new File(
						((LockItem) items.get(i)).title);
				runOnUiThread(new ItemProgressRunnable(file));
				if (!file.isDirectory()) {
					restoreFile(file);

				} else {
					if (file.list().length > 0) {
						restoreDirectory(file);
						file.delete();
					} else {
						file.delete();
					}
				}
				lastProgress = -1;
				publishProgress(0);
				currentIndex += 1;
			}
			return null;
		}

		/**
		 * Reads currentIndex when it runs on the UI thread and adds a second line for directories.
		 */
		class ItemProgressRunnable implements Runnable {
			private final File file;

			ItemProgressRunnable(File file) {
				this.file = file;
			}

			@Override
			public void run() {
				if (file.isDirectory())
					counterText.setText(currentIndex + "/" + totalCount
							+ "\n(directory)");
				else
					counterText.setText(currentIndex + "/" + totalCount);
			}
		}

		/**
		 * Restores the default restorePath and removes the restored items from the shared list. It
		 * then calls onBackPressed, which only leaves selection mode if that is on, and otherwise
		 * steps up a folder or starts the exit check.
		 */
		protected void onRestoreFinished(Void values) {
			try {
				AdConfig.restorePath = Environment
						.getExternalStorageDirectory()
						+ "/"
						+ TimeMainActivity.this.getResources()
								.getString(R.string.restore_folder_name);
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception e) {
			}
			// The shown list changes here on the UI thread, and the adapter is told at once.
			TimeMainActivity.items.removeAll(items);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			TimeMainActivity.this.onBackPressed();
			Toast.makeText(TimeMainActivity.this, "Files are restored",
					Toast.LENGTH_LONG).show();
			super.onPostExecute(values);
		}

		/**
		 * Values not above lastProgress are dropped, so repeats never move the bar. Example: with
		 * lastProgress 40, another 40 is ignored and 41 is shown; after a reset to -1, 0 is shown.
		 */
		protected void updateProgress(Integer... progress) {
			int per = progress[0];
			if (per - lastProgress > 0) {
				progressBar.setProgress(progress[0]);
				lastProgress = per;
			}
			super.onProgressUpdate(progress);
		}

		@Override
		protected Void doInBackground(Void... values) {
			return restoreAll(values);
		}

		@Override
		protected void onPostExecute(Void values) {
			onRestoreFinished(values);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TimeMainActivity.this);
			View progressView = getLayoutInflater().inflate(
					R.layout.dialog_copy_progress, null);
			progressDialog.show();
			progressDialog.setContentView(progressView);
			progressDialog.setCancelable(false);
			progressBar = (NumberProgressBar) progressView
					.findViewById(R.id.progressBar);
			TextView dialogMessage = (TextView) progressView
					.findViewById(R.id.percentage);
			((TextView) progressView.findViewById(R.id.title)).setText("Unhiding..");
			counterText = (TextView) progressView
					.findViewById(R.id.counterText);
			// totalCount is fixed from the selection size before the work starts.
			totalCount = items.size();
			counterText.setText("1/" + totalCount);
			counterText.setTypeface(AppLockUtils.typeface);
			dialogMessage.setTypeface(AppLockUtils.typeface);
			dialogMessage.startAnimation(AnimationUtils.loadAnimation(
					TimeMainActivity.this, R.anim.blink));
			super.onPreExecute();
		}

	}

	/**
	 * Holds back the reload of the parent folder until the slide-out animation finishes.
	 */
	class ReloadAfterAnimation implements AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			loadItems();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Set true when going up to a parent and false when entering a folder.
	 */
	boolean animateUp;

	/**
	 * Order of checks: selection mode first, then the root exit check, otherwise a move up to the
	 * parent folder.
	 */
	@Override
	public void onBackPressed() {
		if (selectionMode) {
			exitSelectionMode();
			return;
		}
		File currentFolder = new File(AdConfig.currentPath);
		// Only the last path element is compared, so any folder carrying the root's name stops
		// upward navigation.
		if (currentFolder.getName().trim()
				.equalsIgnoreCase(rootFolderName))
			handleBackExit();
		else {
			// currentPath moves to the parent before the animation, so the delayed reload lists
			// the parent.
			AdConfig.currentPath = currentFolder.getParent();
			enteringFolder = false;
			animateUp = true;
			Animation animation = AnimationUtils.loadAnimation(
					TimeMainActivity.activeInstance, R.anim.slide_out_top);
			animation.setAnimationListener(new ReloadAfterAnimation());
			// With an empty list there is nothing to slide out, so the parent is loaded at once.
			if (items.size() <= 0)
				loadItems();
			else
				if (viewMode)
					gridView.startAnimation(animation);
				else
					listView.startAnimation(animation);

		}


	}

	/**
	 * The buttons for the saved order are checked before sortChangeListener is attached, so these
	 * setChecked calls do not trigger a re-sort.
	 */
	private void showSortPopup() {
		sortPopup = new PopupWindow(this);
		View sortPopupView = getLayoutInflater()
				.inflate(R.layout.popup_sort, null);
		RadioButton newFirstButton = (RadioButton) sortPopupView.findViewById(R.id.radioNewFirst);
		RadioButton oldFirstButton = (RadioButton) sortPopupView.findViewById(R.id.radioOldFirst);
		RadioButton foldersFirstButton = (RadioButton) sortPopupView.findViewById(R.id.radioFoldersFirst);
		RadioButton filesFirstButton = (RadioButton) sortPopupView.findViewById(R.id.radioFilesFirst);
		if (isNewFirst)
			newFirstButton.setChecked(true);
		else
			oldFirstButton.setChecked(true);

		if (foldersFirst)
			foldersFirstButton.setChecked(true);
		else
			filesFirstButton.setChecked(true);
		
		RadioGroup orderGroup = (RadioGroup) sortPopupView
				.findViewById(R.id.orderGroup);

		RadioGroup typeGroup = (RadioGroup) sortPopupView
				.findViewById(R.id.typeGroup);

		orderGroup.setOnCheckedChangeListener(sortChangeListener);
		typeGroup.setOnCheckedChangeListener(sortChangeListener);
		sortPopup.setContentView(sortPopupView);
		sortPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable together with outside-touchable lets a touch outside dismiss the
		// popup.
		sortPopup.setBackgroundDrawable(new BitmapDrawable());
		sortPopup.setOutsideTouchable(true);
		sortPopup.setFocusable(true);
		// 150 dp wide, placed 10 px right of the sort button and raised by 50 dp.
		sortPopup.setWidth((int) AppLockUtils.dpToPx(150, TimeMainActivity.this));
		sortPopup.showAsDropDown(findViewById(R.id.sortButton), 10,
				-(int) AppLockUtils.dpToPx(50, TimeMainActivity.this));

	}

	/**
	 * Re-sorts the shared items list in place, saves the flags and closes the popup.
	 */
	class SortChangeListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int id) {
			switch (id) {
			case R.id.radioNewFirst:
				isNewFirst = true;
				break;
			case R.id.radioOldFirst:
				isNewFirst = false;
				break;
			case R.id.radioFoldersFirst:
				foldersFirst = true;
				break;
			case R.id.radioFilesFirst:
				foldersFirst = false;
				break;
			default:
				break;
			}

			// Enabled items are files and the others folders, matching onItemClick; each group
			// keeps its current order.
			ArrayList folders = new ArrayList();
			ArrayList files = new ArrayList();
			for (int i = 0; i < items.size(); i++) {
				LockItem item = items.get(i);
				if (item.enabled)
					files.add(item);
				else
					folders.add(item);
			}

			// Reversing only on an order change switches between newest and oldest first, relying
			// on the list already being in the other order. A type change only swaps the group
			// order. Example: files A, B, C become C, B, A.
			if (id == R.id.radioNewFirst || id == R.id.radioOldFirst) {
				if (!folders.isEmpty())
					Collections.reverse(folders);
				if (!files.isEmpty())
					Collections.reverse(files);
			}
			items.clear();

			if (foldersFirst) {
				items.addAll(folders);
				items.addAll(files);
			} else {
				items.addAll(files);
				items.addAll(folders);
			}
			if (viewMode)
				gridView.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.slide_in_top));
			else
				listView.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.slide_in_top));

			adapter.notifyDataSetChanged();

			// Persisted so the next onCreate restores the same radio states.
			prefsEditor.putBoolean("isNewFirst", isNewFirst);
			prefsEditor.putBoolean("foldersFirst", foldersFirst);
			prefsEditor.commit();
			sortPopup.dismiss();
		}
	}

	/**
	 * Reveals the ad container only after an ad has actually loaded.
	 */
	class AdLoadedListener extends AdListener {
		@Override
		public void onAdLoaded() {
			adContainer.setVisibility(RelativeLayout.VISIBLE);
			super.onAdLoaded();
		}

	}

	/**
	 * Watches the accelerometer's z value and runs the action chosen by lockAction once each time
	 * the phone is laid face down.
	 */
	class GestureSensorListener implements SensorEventListener 

	{
		@Override
		public void onSensorChanged(SensorEvent event) {
			try {

				// z is acceleration along the screen's normal in m/s²; when the phone lies face
				// down, gravity puts it near -9.8.
				float z = event.values[2];
				// Lifting the phone re-arms the action for the next time it lies face down.
				if (z >= -9)
					gestureTriggered = false;
				// device lying face down
				if ((z <= 9 || z >= 10) && z > -10 && z < -9 && !gestureTriggered) {
					// The condition above holds only for z strictly between -10 and -9 with the
					// latch clear. Example: z = -9.6 fires once, and further readings such as -9.7
					// are ignored until z reaches -9 or above.
					gestureTriggered = true;
					// Package_Name holds the package chosen for action 1.
					if (lockAction == 1) {

						AppLockUtils.launchPackage(getApplicationContext(),
								getPackageManager(), prefs.getString(
										"Package_Name", null));
					}
					if (lockAction == 2) {
						// URL_Name is parsed and opened with ACTION_VIEW; the value is also kept
						// in lastUrl.
						lastUrl = prefs.getString("URL_Name", null);
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(lastUrl));
						startActivity(intent);
					}
					if (lockAction == 0) {
						// launch home
						final Intent i = new Intent(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				}
			} catch (Exception e) {
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

}
