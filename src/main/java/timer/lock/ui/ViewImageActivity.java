/*
 * Shows the image entries from the main screen's list in a swipeable pager, one page per image,
 * with controls to rotate, share, export, delete, step through and play a timed slideshow.
 * onCreate filters TimeMainActivity.items down to the image entries in the items list, with a
 * rotations list alongside it, and the pager adapter, the click handler and the slideshow task all
 * read and move the shared currentIndex. Delete and export run as background tasks that remove the
 * item, report it to TimeMainActivity.activeInstance and then finish this activity. While the
 * viewer is open, an optional accelerometer listener acts when the phone lies face down. onStop
 * schedules a one-second check that closes the viewer when AppLockUtils reports a call, another
 * foreground package or the screen off.
 */
package timer.lock.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import adapter.FolderListAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import droid.files.config.AdConfig;
import droid.photoview.RotateTransformation;
import droid.photoview.TimePhotoView;
import droid.photoview.TrickyViewPager;
import velrezo.applock.AppLockUtils;
import velrezo.applock.ToastHelper;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ViewImageActivity extends Activity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

	/**
	 * Target file of the latest export, set by moveToFolder.
	 */
	File movedFile;
	/**
	 * Static reference set in onCreate; toggleControls loads its animations through it.
	 */
	public static ViewImageActivity instance;
	TextView titleView;
	TrickyViewPager viewPager;
	String url;
	SensorManager sensorManager;
	Sensor faceDownSensor;
	boolean faceDownTriggered;
	PowerManager powerManager;
	TelephonyManager telephonyManager;
	SharedPreferences prefs;
	/**
	 * Face-down action read from the "selectedPos" preference: 0 opens the home screen, 1 launches
	 * the saved package, 2 opens the saved URL.
	 */
	public int faceDownAction;
	ImagePagerAdapter adapter;
	/**
	 * Starts at the main screen's last clicked position, and onCreate overwrites it when an
	 * entry's packageName matches the "name" extra. Page scrolling, the buttons and the slideshow
	 * all read and change it.
	 */
	int currentIndex = TimeMainActivity.lastClickedPosition;
	/**
	 * Slideshow interval in milliseconds, set in onCreate from the "interval" preference.
	 */
	int interval;
	/**
	 * Image entries only, kept in the main list's order, so an index here is also the pager
	 * position and the index into rotations.
	 */
	ArrayList items;
	FrameLayout playButton;
	FrameLayout pauseButton;
	FrameLayout shuffleButton;
	/**
	 * Set by ShuffleCheckListener; when true, previous, next and the slideshow jump to a random
	 * index instead of stepping by one.
	 */
	boolean shuffle;
	CheckBox shuffleCheck;
	Random random;

	private SensorEventListener faceDownListener = new FaceDownSensorListener();

	/**
	 * The play button replaces this Timer with a new one each time, because a cancelled Timer
	 * cannot accept new tasks.
	 */
	Timer slideshowTimer = new Timer();
	TimerTask slideshowTask;
	/**
	 * Created in onStop to run the one-shot HomeRedirectTask.
	 */
	Timer lockCheckTimer;
	int screenWidth;
	int screenHeight;
	int imageCount;
	/**
	 * Extra milliseconds added to the slideshow period: 2000 with shuffle on, 0 with it off.
	 */
	int slideshowDelay = 0;
	RelativeLayout topBar;
	RelativeLayout bottomBar;
	/**
	 * One Float angle in degrees per image. The adapter applies it when a page is built, and the
	 * rotate buttons update it.
	 */
	ArrayList rotations = new ArrayList();

	/**
	 * Fades pages by their distance from the centre.
	 */
	ViewPager.PageTransformer pageTransformer = new DepthPageTransformer();

	@Override
	public void onPageScrollStateChanged(int state) {
		// do nothing
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The pager calls this on every scroll step, so currentIndex follows the page being
		// scrolled to and the buttons act on that page. Titles longer than 10 characters are cut:
		// "Holiday_photos" becomes "Holiday_ph..".
		currentIndex = position;
		try {
			String displayName = ((LockItem) items.get(currentIndex)).packageName;
			if (displayName.length() > 10) {
				titleView.setText(displayName.substring(0, 10) + "..");
			} else {
				titleView.setText(displayName);
			}
		} catch (Exception ex) {
			// An index out of range, for example with an empty list, blanks the title rather than
			// failing.
			titleView.setText("");
		}

	}

	@Override
	public void onPageSelected(int position) {
		// do nothing

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ImageViewer_imageViewBack:
			onBackPressed();
			break;
		case R.id.ImageViewer_imageViewDelete:
			// Delete asks first: only the Okay view starts DeleteImageTask, and Cancel just
			// dismisses.
			final Dialog dialog = new Dialog(this, R.style.AppLockDialogDim);
			View deleteDialogView = getLayoutInflater().inflate(
					R.layout.delete_dialog, null);
			dialog.setContentView(deleteDialogView);
			deleteDialogView.findViewById(R.id.deleteDialog_imageViewOkay).setOnClickListener(
					new ConfirmDeleteListener(dialog));
			deleteDialogView.findViewById(
					R.id.deleteDialog_imageViewCancel).setOnClickListener(
					new DismissDialogListener(dialog));
			dialog.show();
			break;

		case R.id.ImageViewer_imageViewRotateCCW:
			// The adapter tags each page "iv" + position, so this finds the view for the current
			// page while the pager still holds it.
			ImageView ccwImageview = (ImageView) viewPager
					.findViewWithTag("iv" + currentIndex);
			String ccwImagePath = ((LockItem) items.get(currentIndex)).title;
			// Angles add up: from 0, one counter-clockwise tap gives -90, a second gives -180, and
			// a clockwise tap then returns to -90. The angle is stored so a page rebuilt later
			// loads at the same angle.
			float ccwDegree = (Float) rotations.get(currentIndex) - 90;
			rotations.set(currentIndex, ccwDegree);
			ViewImageActivity.this.rotateImage(ccwImagePath, ccwDegree,
					ccwImageview);
			break;

		case R.id.ImageViewer_imageViewRotateCW:
			ImageView cwImageview = (ImageView) viewPager
					.findViewWithTag("iv" + currentIndex);
			String cwImagePath = ((LockItem) items.get(currentIndex)).title;
			// Clockwise adds 90 to the stored angle, so 0 becomes 90 and then 180.
			float cwDegree = (Float) rotations.get(currentIndex) + 90;
			rotations.set(currentIndex, cwDegree);
			ViewImageActivity.this.rotateImage(cwImagePath, cwDegree,
					cwImageview);
			break;

		case R.id.ImageViewer_imageViewShare:
			// The entry's title is used as the image file path here, as in the adapter.
			String shareImagePath = ((LockItem) items.get(currentIndex)).title;
			ViewImageActivity.this.shareImage(shareImagePath);
			break;

		case R.id.ImageViewer_shuffleCheckLayout:
			// Flipping the checkbox fires ShuffleCheckListener, which changes the shuffle state
			// and the delay.
			shuffleCheck.setChecked(!shuffleCheck.isChecked());
			break;

		case R.id.ImageViewer_layoutPrevious:
			// Previous does nothing on the first page, even in shuffle mode. With shuffle on, the
			// random jump can land on any index, including the current one.
			if (currentIndex > 0) {
				if (shuffle)
					currentIndex = random.nextInt(imageCount);
				else
					currentIndex--;
				viewPager.setCurrentItem(currentIndex);
			}
			break;

		case R.id.ImageViewer_layoutNext:
			// Next does nothing on the last page; with shuffle on it jumps to any index from 0 to
			// imageCount - 1.
			if (currentIndex < (imageCount - 1)) {
				if (shuffle)
					currentIndex = random.nextInt(imageCount);
				else
					currentIndex++;
				viewPager.setCurrentItem(currentIndex, true);
			}
			break;

		case R.id.ImageViewer_imageViewExport:
			
			// With no folder chosen yet, the default export folder is the timer_directory string
			// under external storage.
			if (AdConfig.restorePath == null)
				AdConfig.restorePath = Environment
						.getExternalStorageDirectory()
						+ "/"
						+ getResources()
								.getString(R.string.timer_directory);
			ArrayList options = new ArrayList();
			ArrayList optionPaths = new ArrayList();
			
			options.add("Timer folder (internal memory)");
			optionPaths.add(AdConfig.restorePath);
			// getExternalFilesDirs returns one "Timer" folder per storage volume, and entry 1, if
			// present, is on a second volume. Removing "/Android/data/<package>/files" turns
			// "/storage/sd/Android/data/<package>/files/Timer" into "/storage/sd/Timer". The
			// folder is offered only if the package name no longer appears in the path.
			File[] directories = ContextCompat.getExternalFilesDirs(
					getApplicationContext(), "Timer");
			if (directories != null) {
				if (directories.length > 1) {
					String abs = new File(directories[1], "").getAbsolutePath();
					abs = abs.replace("/Android/data/" + getPackageName()
							+ "/files", "");
					if (!abs.contains(getPackageName())) {
						options.add("Timer folder (external sdcard)");
						optionPaths.add(abs);
					}
				}
			}
			final Dialog exportDialog = new Dialog(this,
					R.style.AppLockDialogDim);
			View exportDialogView = getLayoutInflater().inflate(
					R.layout.export_dialog, null);
			TextView exportTitle = (TextView)exportDialogView.findViewById(R.id.ExportDialog_textViewTitle);
			exportTitle.setTypeface(AppLockUtils.typeface);
			ListView folderList = (ListView) exportDialogView
					.findViewById(R.id.exportDialog_listViewFolders);
			// options and optionPaths are kept in step, so the row the user taps maps to the path
			// at the same index.
			folderList.setAdapter(new FolderListAdapter(options,
					optionPaths, getApplicationContext()));
			folderList
					.setOnItemClickListener(new FolderSelectListener(
							exportDialog, optionPaths));
			exportDialog.setContentView(exportDialogView);
			exportDialog.show();
			break;
		case R.id.ImageViewer_layoutPlay:
			// The controls are faded out before playback begins, so the slideshow shows only the
			// images.
			if (topBar.getVisibility() == View.VISIBLE) {
				ViewImageActivity.this.toggleControls();
			}
			viewPager.startAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.slide_fadeout));
			// A cancelled java.util.Timer cannot be scheduled again, so each play cancels the
			// previous Timer and needs a fresh Timer and task.
			slideshowTimer.cancel();
			slideshowTimer = new Timer();
			slideshowTask = new SlideshowTimerTask();
			// The first step comes after interval ms, then one every interval + slideshowDelay ms.
			// With a 2000 ms interval and shuffle on, steps fall at 2 s, 6 s, 10 s and so on.
			slideshowTimer.scheduleAtFixedRate(slideshowTask, interval,
					interval + slideshowDelay);
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			break;

		case R.id.ImageViewer_layoutStop:
			// Stopping cancels both the task and its timer and swaps the pause button back to
			// play.
			slideshowTask.cancel();
			slideshowTimer.cancel();
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			break;

		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen awake while the viewer is open; onDestroy clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_image_viewer);

		try {
			// Any error while loading the ad is ignored, so the viewer still opens.
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			AdView adView = (AdView) this
					.findViewById(R.id.TimeMainAdLayout);
			adView.loadAd(adRequest);
		} catch (Exception ex) {
		}

		instance = this;
		random = new Random();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The stored setting counts seconds, as the settings screen stores it. The default of 2
		// gives 2000 ms, and a setting of 4 gives 4000 ms.
		interval = prefs.getInt("interval", 2) * 1000;
		AppLockUtils.setupRootView(this.findViewById(R.id.layoutmain));
		shuffleCheck = (CheckBox) this
				.findViewById(R.id.ImageViewer_shuffleCheckBox);
		shuffleCheck
				.setOnCheckedChangeListener(new ShuffleCheckListener());
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// init vars
		String name = getIntent().getStringExtra("name");
		findViewById(R.id.ImageViewer_imageViewBack).setOnClickListener(
				this);
		findViewById(R.id.ImageViewer_layoutNext).setOnClickListener(
				this);
		findViewById(R.id.ImageViewer_layoutPrevious).setOnClickListener(
				this);
		findViewById(R.id.ImageViewer_imageViewExport).setOnClickListener(
				this);
		findViewById(R.id.ImageViewer_imageViewDelete).setOnClickListener(
				this);
		playButton = (FrameLayout) findViewById(R.id.ImageViewer_layoutPlay);
		playButton.setOnClickListener(this);
		pauseButton = (FrameLayout) findViewById(R.id.ImageViewer_layoutStop);
		pauseButton.setOnClickListener(this);
		items = new ArrayList();
		// Only entries whose position equals AdConfig.imageIcon are added. When an entry's
		// packageName matches the "name" extra, currentIndex becomes the index of the last entry
		// added so far.
		for (LockItem item : TimeMainActivity.items) {
			if (item.position == AdConfig.imageIcon)
				items.add(item);
			if (item.packageName.equals(name)) {
				currentIndex = items.size() - 1;
			}
		}
		rotations = new ArrayList();
		// Every image starts unrotated at 0 degrees.
		for (int i = 0; i <= items.size(); i++)
			rotations.add((float) 0);
		imageCount = items.size();
		viewPager = (TrickyViewPager) findViewById(R.id.ImageViewer_viewPager);
		viewPager.setOnPageChangeListener(this);
		// Pages are drawn in reverse order while the transformer sets their alpha.
		viewPager.setPageTransformer(true, pageTransformer);
		adapter = new ImagePagerAdapter(this);
		viewPager.setAdapter(adapter);
		// When the activity is recreated, the pager's lock state is restored from the "isLocked"
		// key, defaulting to unlocked.
		if (savedInstanceState != null) {
			boolean isLocked = savedInstanceState.getBoolean("isLocked",false);
			viewPager.setLocked(isLocked);
		}
		// Shows the chosen image first, before the title is set from the same index.
		viewPager.setCurrentItem(currentIndex);
		titleView = (TextView) findViewById(R.id.ImageViewer_textViewTitle);
		
		topBar = (RelativeLayout) findViewById(R.id.ImageViewer_layoutTopBar);
		bottomBar = (RelativeLayout) findViewById(R.id.ImageViewer_layoutBottomBar);
		try {
			String displayName = ((LockItem) items.get(currentIndex)).packageName;
			if (displayName.length() > 10) {
				titleView.setText(displayName.substring(0, 10) + "..");
			} else {
				titleView.setText(displayName);
			}
		} catch (Exception ex) {
			titleView.setText("");
		}

		try {
			// The listener is registered only when the "faceDown" preference is on. Otherwise
			// sensorManager stays null, and onResume and onStop skip the sensor. Any failure here,
			// such as a device with no accelerometer, is caught and the viewer opens without the
			// feature.
			boolean faceDownOn = prefs.getBoolean("faceDown", false);
			if (faceDownOn) {
				faceDownAction = prefs
						.getInt("selectedPos", 0);
				sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				faceDownSensor = sensorManager.getSensorList(
						Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(faceDownListener,
						faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception ex) {
		}

		findViewById(R.id.ImageViewer_imageViewRotateCCW)
				.setOnClickListener(this);
		findViewById(R.id.ImageViewer_imageViewRotateCW).setOnClickListener(
				this);
		findViewById(R.id.ImageViewer_imageViewShare).setOnClickListener(
				this);
		shuffleButton = (FrameLayout) findViewById(R.id.ImageViewer_shuffleCheckLayout);
		shuffleButton.setOnClickListener(this);
	}

	/**
	 * Closes the dialog it was created with; used for the Cancel view of the delete dialog.
	 */
	class DismissDialogListener implements View.OnClickListener {

		private final Dialog dialog;

		DismissDialogListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			dialog.dismiss();

		}

	}

	class ConfirmDeleteListener implements View.OnClickListener {

		private final Dialog dialog;

		ConfirmDeleteListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// Deletes the entry at currentIndex as it is when Okay is tapped.
			new DeleteImageTask((LockItem) items.get(currentIndex)).execute(new Void[0]);
			dialog.dismiss();
		}
	}

	class ShuffleCheckListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ToastHelper.showToast(ViewImageActivity.this, "Shuffle Images "
					+ (isChecked ? "ON" : "OFF"));
			ViewImageActivity.this.shuffle = isChecked;
			// slideshowDelay is read only when play schedules the timer, so changing shuffle
			// during playback changes the pace only from the next play.
			ViewImageActivity.this.slideshowDelay = (isChecked) ? 2000 : 0;
		}

	}

	class FolderSelectListener implements AdapterView.OnItemClickListener {

		private final Dialog dialog;
		private final ArrayList folders;

		FolderSelectListener(Dialog dialog, ArrayList folders) {
			this.dialog = dialog;
			this.folders = folders;
		}

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			dialog.dismiss();
			// position indexes the same optionPaths list that filled the dialog's rows.
			AdConfig.restorePath = (String) folders.get(position);
			if (AdConfig.restorePath == null)
				AdConfig.restorePath = Environment
						.getExternalStorageDirectory()
						+ "/"
						+ getResources().getString(
								R.string.timer_directory);
			// The chosen folder is created if needed before the move starts.
			File savePath = new File(AdConfig.restorePath);
			if (!savePath.exists())
				savePath.mkdirs();
			try {
				// A failure to start the move is ignored and the viewer stays open.
				new MoveImageTask((LockItem) items.get(currentIndex))
						.execute(new Void[0]);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Builds pages on demand from items, one full-size image view per position.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		public ImagePagerAdapter(Context context) {
			// do nothing
		}

		/*
		 * Returns the number of images in the list
		 */
		@Override
		public int getCount() {
			return items.size();
		}

		/*
		 * creates the view for the image at the given position and tags it
		 * with "iv" + position
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			String path = ((LockItem) items.get(position)).title;
			ImageView iv;
			// Paths ending in "gif" (case-sensitive) are loaded as animated GIFs into a plain
			// ImageView with no rotation. All other images load into a TimePhotoView at the angle
			// stored in rotations.
			if (path.endsWith("gif")) {
				iv = new ImageView(getApplicationContext());
				iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				Glide.with(getApplicationContext()).load(path)
						.asGif()
						.diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade()
						.into(iv);
				((ViewPager) container).addView(iv);
				// The tag lets onClick find this page's view for rotation.
				iv.setTag("iv" + position);
			} else {
				iv = new TimePhotoView(ViewImageActivity.this);
				iv.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				Glide.with(getApplicationContext()).load(path)
						.transform(new BitmapTransformation[] { new RotateTransformation(
								getApplicationContext(), (Float) rotations
										.get(position)) }).into(iv);
				((ViewPager) container).addView(iv);
				iv.setTag("iv" + position);
			}
			return iv;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.View, int,
		 * java.lang.Object)
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			// object is the ImageView that instantiateItem returned for this position.
			ImageView view = (ImageView) object;
			((ViewPager) container).removeView(view);

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View,
		 * java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so a plain identity check is enough.
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// Returns null, so the adapter saves no page state.
			return null;
		}

	}

	/**
	 * Runs on the Timer's background thread, so it posts the page change to the UI thread.
	 */
	class SlideshowTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new AdvanceSlideRunnable());
		}

		class AdvanceSlideRunnable implements Runnable {

			@Override
			public void run() {
				// In normal order, the step after the last image ends playback. The index stays on
				// the last image so item lookups stay in range, and the controls come back.
				if (!shuffle && currentIndex >= imageCount - 1) {
					// For 3 images starting at index 0, ticks show index 1, then 2, and the third
					// tick ends here.
					slideshowTask.cancel();
					slideshowTimer.cancel();
					if (topBar.getVisibility() != View.VISIBLE) {
						ViewImageActivity.this.toggleControls();
					}
					playButton.setVisibility(View.VISIBLE);
					pauseButton.setVisibility(View.GONE);
				} else if (shuffle) {
					try {
						// Shuffle playback never ends by itself and may repeat an image. An empty
						// list makes nextInt(0) throw, and the exception is ignored.
						currentIndex = random.nextInt(imageCount);
						viewPager.setCurrentItem(currentIndex, true);
					} catch (Exception e) {
					}
				} else {
					// Pre-increment moves to the next page on every step (onPageScrolled already
					// keeps currentIndex on the page shown), and the check above ends playback
					// one step after the last image is shown.
					viewPager.setCurrentItem(++currentIndex, true);
				}
			}

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// A slideshow still playing ends with the viewer.
		slideshowTimer.cancel();
		// The timer is cancelled before the activity tears down, so no page change is posted after
		// destroy.
		super.onDestroy();
		// Clears the keep-awake flag set in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// No enter animation; the viewer leaves with slide_fade_out.
		overridePendingTransition(0, R.anim.slide_fade_out);
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		try {
			// Registers the listener again on resume, matching the unregister in onStop.
			if (sensorManager != null) {
				sensorManager.registerListener(faceDownListener,
						faceDownSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception ex) {
		}
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		try {
			if (sensorManager != null) {
				// Stops sensor updates while the viewer is not visible.
				sensorManager.unregisterListener(faceDownListener);
			}
		} catch (Exception ex) {
		}
		// telephonyManager is set in onCreate, so a check is scheduled on every stop. Any earlier
		// check still pending is cancelled, and a new one runs one second later.
		if (telephonyManager != null) {
			if (lockCheckTimer != null)
				lockCheckTimer.cancel();
			lockCheckTimer = new Timer();
			lockCheckTimer.schedule(new HomeRedirectTask(), 1000);
		}
		super.onStop();
	}

	/**
	 * Raw AsyncTask: doInBackground forwards to deleteFile, and onPostExecute forwards to
	 * onDeleted on the UI thread.
	 */
	public class DeleteImageTask extends AsyncTask

	{
		ProgressDialog progressDialog;
		LockItem item;

		public DeleteImageTask(LockItem item) {
			this.item = item;
		}

		protected Void deleteFile(Void... params) {
			// The result of delete is not checked; the entry is removed from the lists either way.
			new File(item.title).delete();
			return null;
		}

		protected void onDeleted(Void result) {
			try {
				// Dismissing is wrapped in try, so a failure here does not stop the list updates
				// below.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception ex) {
			}
			items.remove(item);
			// Tells the main screen to drop the entry, then closes the viewer.
			TimeMainActivity.activeInstance.removeDeleted(item);
			ViewImageActivity.this.finish();
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return deleteFile((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDeleted((Void) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ViewImageActivity.this);
			progressDialog.setTitle("Please wait...");
			progressDialog.setMessage("It takes a while, depending on file size");
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.show();
			super.onPreExecute();

		}
	}

	/**
	 * Same shape as DeleteImageTask: the file move runs in the background, then the list clean-up
	 * and finish run on the UI thread.
	 */
	class MoveImageTask extends AsyncTask

	{
		LockItem item;

		public MoveImageTask(LockItem item) {
			this.item = item;
		}

		protected Void moveFile(Void... params) {
			// moveToFolder runs here on the background thread.
			ViewImageActivity.this.moveToFolder(new File(item.title));
			return null;
		}

		protected void onMoved(Void result) {
			// The picked folder lasts for this export only, as in the vault's restore, so the next
			// export dialog offers the default folder again.
			AdConfig.restorePath = null;
			// The exported entry leaves both lists, and the viewer closes.
			items.remove(item);
			TimeMainActivity.activeInstance.removeExported(item);
			ViewImageActivity.this.finish();
			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return moveFile((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onMoved((Void) result);
		}

	}

	/**
	 * Builds the target path by replacing the private folder prefix in the image path with the
	 * export folder. For example, privateDir + "/x/a.jpg" becomes restorePath + "/x/a.jpg". If the
	 * path does not contain privateDir, replace leaves it unchanged.
	 */
	private void moveToFolder(File image) {

		// make sure the export folder exists
		if (AdConfig.restorePath == null)
			AdConfig.restorePath = Environment.getExternalStorageDirectory() + "/"
					+ getResources().getString(R.string.timer_directory);
		File savePath = new File(AdConfig.restorePath);
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		if (AdConfig.privateDir == null)
			AdConfig.privateDir = getFilesDir().getAbsolutePath() + "/locker1762";
		File movedFile = new File(image.getAbsolutePath().replace(
				AdConfig.privateDir, AdConfig.restorePath));
		this.movedFile = movedFile;
		// renameTo returns false when it cannot move the file, for example across storage volumes.
		// In that case FileUtils.moveFile is tried, and any IOException from it is ignored.
		if (!image.renameTo(movedFile)) {
			try {
				FileUtils.moveFile(image, movedFile);
			} catch (IOException e) {
			}
		}
		// A media scan makes the exported file visible to other apps as an image.
		AppLockUtils.scanMediaFile(getApplicationContext(), movedFile, "image/*");
	}

	/**
	 * 
	 * Shares the image by first copying it into a ".noMedia" folder under the
	 * app's external data directory, then launching a chooser allowing the
	 * user to select the app to share this image with
	 */
	private void shareImage(String path) {
		// The copy keeps the source file name inside the ".noMedia" folder.
		File savePath = new File(Environment.getExternalStorageDirectory()
				+ "/Android/data/" + getPackageName() + "/.noMedia");
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		// copy file to the new folder
		ShareImageTask task = new ShareImageTask(path,
				savePath.getAbsolutePath() + "/" + new File(path).getName());
		task.execute();
	}

	/**
	 * Copies the file to the share folder, schedules the cache cleanup
	 * service and then asks the user which app to share the chosen file with.
	 *
	 */
	class ShareImageTask extends AsyncTask<Void, Void, Void> {
		private final String sourcePath;
		private final String destPath;
		ProgressDialog progressDialog;

		ShareImageTask(String sourcePath, String destPath) {
			this.sourcePath = sourcePath;
			this.destPath = destPath;
		}

		protected Void copyImage(Void... params) {
			try {
				// A failed copy is only logged, and the share chooser is still opened for
				// destPath.
				FileUtils.copyFile(new File(sourcePath), new File(destPath));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void launchShare(Void result) {
			try {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// Schedules TimeClearCacheService five minutes (300000 ms) later. With the same
				// request code and FLAG_UPDATE_CURRENT, each share reuses one PendingIntent, so a
				// later share replaces the pending alarm.
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ (1000 * 60 * 5), PendingIntent.getService(getApplicationContext(), 520, new Intent(getApplicationContext(), TimeClearCacheService.class),
								PendingIntent.FLAG_UPDATE_CURRENT));
				progressDialog.dismiss();
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/*");
				share.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(destPath)));
				// Exceptions while opening the chooser are ignored.
				startActivity(Intent.createChooser(share, "Share image using"));

			} catch (Exception ex) {

			}
		}

		@Override
		protected void onPreExecute() {
			// Both branches build the same dialog; it cannot be cancelled while the copy runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				progressDialog = new ProgressDialog(ViewImageActivity.this);
			else
				progressDialog = new ProgressDialog(ViewImageActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("preparing...");
			progressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {
			return copyImage(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			launchShare(result);

		}

	}

	private void rotateImage(String path, float degrees, ImageView iv) {
		// Reloads the image from its path with the absolute angle, not an offset from the current
		// one, replacing what the view showed.
		Glide.with(getApplicationContext()).load(path)
				.transform(new BitmapTransformation[] { new RotateTransformation(
						getApplicationContext(), degrees) }).into(iv);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void toggleControls() {
		Animation fadeout, fadein;
		// The animations are loaded through the static instance set in onCreate.
		fadeout = AnimationUtils.loadAnimation(instance,
				android.R.anim.fade_out);
		fadein = AnimationUtils.loadAnimation(instance, android.R.anim.fade_in);
		// Fill-after keeps the bars at the end alpha of each animation.
		fadeout.setFillAfter(true);
		fadein.setFillAfter(true);
		fadeout.setAnimationListener(new HideControlsListener());
		fadein.setAnimationListener(new ImageAnimationListener(this));
		// The top bar's visibility decides the direction: visible bars fade out, hidden ones fade
		// in.
		if (topBar.getVisibility() == View.VISIBLE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				// While the bars are hidden, the status bar turns opaque black; when shown, it
				// uses BlackDim.
				window.setStatusBarColor(0xFF000000);
			}
			topBar.startAnimation(fadeout);
			bottomBar.startAnimation(fadeout);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(ViewImageActivity.this
						.getResources().getColor(R.color.BlackDim));
			}
			topBar.startAnimation(fadein);
			bottomBar.startAnimation(fadein);
		}

	}

	class HideControlsListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			// After the fade-out, both bars become GONE, so toggleControls next takes the fade-in
			// branch.
			ViewImageActivity.this.topBar.setVisibility(View.GONE);
			ViewImageActivity.this.bottomBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// do nothing

		}

		@Override
		public void onAnimationStart(Animation animation) {
			// do nothing
		}

	}

	/**
	 * Runs on the Timer thread one second after onStop.
	 */
	class HomeRedirectTask extends TimerTask {

		@Override
		public void run() {
			try {
				// If AppLockUtils reports a call or a foreground package other than this app, both
				// the main screen and the viewer finish.
				if (AppLockUtils.isInCall(telephonyManager)
						|| !AppLockUtils.getForegroundPackage(getApplicationContext())
								.equals(getPackageName())) {
					TimeMainActivity.activeInstance.finish();
					ViewImageActivity.this.finish();
				}
				// With the screen off, TimeFirstActivity is started before both screens finish.
				if (!AppLockUtils.isScreenOn(powerManager)) {
					ViewImageActivity.this.startActivity(new Intent(
							getApplicationContext(),
							TimeFirstActivity.class));
					TimeMainActivity.activeInstance.finish();
					ViewImageActivity.this.finish();
				}
			} catch (Exception e) {
				// Errors, including a null activeInstance, are only logged.
				e.printStackTrace();
			}

		}

	}

	/**
	 * Reacts to the accelerometer's z value and fires the chosen action once each time the phone
	 * is laid face down.
	 */
	class FaceDownSensorListener implements SensorEventListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.hardware.SensorEventListener#onAccuracyChanged(android.hardware
		 * .Sensor, int)
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// do nothing
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.hardware.SensorEventListener#onSensorChanged(android.hardware
		 * .SensorEvent)
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// Reads the z-axis reading, the third value of an accelerometer event.
				float zValue = event.values[2];
				// Lifting the phone re-arms the action for the next time it lies face down.
				if (zValue >= -9)
					faceDownTriggered = false;
				// The branch runs only for z strictly between -10 and -9, since the first pair of
				// tests holds for every such value. For example, -9.5 fires and -8.7 re-arms.
				if ((zValue <= 9.0F || zValue >= 10.0F) && zValue > -10.0F
						&& zValue < -9.0F) {
					// faceDownTriggered keeps the action from repeating on each event while the
					// phone stays face down.
					if (!faceDownTriggered) {
						faceDownTriggered = true;
						if (faceDownAction == 1) {
							// The stored package may be missing; any exception from launching it
							// is caught below.
							String packageName = prefs.getString("Package_Name", null);
							AppLockUtils.launchPackage(
									getApplicationContext(),
									getPackageManager(), packageName);
						}
						if (faceDownAction == 2) {
							url = prefs.getString("URL_Name", null);
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse(url)));
						}
						if (faceDownAction == 0) {
							Intent i = new Intent(Intent.ACTION_MAIN);
							i.addCategory(Intent.CATEGORY_HOME);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);

						}
					}
				}
			} catch (Exception e) {
				// do nothing
			}
		}

	}

	/**
	 * Fades pages by their distance from the centre and changes no other property.
	 */
	class DepthPageTransformer implements ViewPager.PageTransformer {
		private float minAlpha = 0.3F;

		@Override
		public void transformPage(View view, float position) {
			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);
			} else if (position > 1) { // (1,+Infinity]

				view.setAlpha(0);

			} else { // [-1,1]
				// Alpha falls linearly from the centre: position 0 gives 1.0, ±0.5 gives 0.3 + 0.7
				// × 0.5 = 0.65, and ±1 gives 0.3.
				view.setAlpha(minAlpha + (1 - minAlpha)
						* (1 - Math.abs(position)));

			}
		}
	}

}
