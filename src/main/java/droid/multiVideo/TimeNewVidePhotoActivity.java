/*
 * Shows the videos of one media album, named by the "albumName" extra, as a selectable grid and
 * returns the chosen file paths to the caller. onCreate wires the views and starts LoadVideosTask,
 * which queries the media store off the main thread and then, back on it, fills the round preview,
 * the counts and a SelectableVideoAdapter. onClick drives select all, clear all and import through
 * that adapter. When the "faceDown" preference is set, an accelerometer listener runs a configured
 * action as the phone lies face down. onStop schedules a one-shot check that finishes this app's
 * screens when a call, another app in front or a dark screen is found.
 */
package droid.multiVideo;

import timer.lock.ui.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import callback.SelectionCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import droid.multiImage.PhotoItem;

import velrezo.applock.AppLockUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import timer.lock.ui.TimeFirstActivity;
import timer.lock.ui.TimeImportActivity;
import timer.lock.ui.TimeMainActivity;

public class TimeNewVidePhotoActivity extends Activity
  implements View.OnClickListener, SelectionCallback
{

  // Closes the screens when a call is active, another app is in front or the screen went off.
  class ExitCheckTask extends TimerTask
  {

    /**
     * Runs once on the timer's thread, one second after onStop. The finish calls run in order, and
     * any exception ends the run silently, so a null instance skips every call after it. Both
     * checks can fire in the same run.
     */
    public void run()
    {
      try
      {
        if ((AppLockUtils.isInCall(telephonyManager)) || (!AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())))
        {
          TimeMainActivity.activeInstance.finish();
          TimeNewVideoAlbumActivity.instance.finish();
          TimeImportActivity.instance.finish();
          finish();
        }
        // When the screen is off, TimeFirstActivity is started before the other screens are
        // finished, so it is the one left open.
        if (!AppLockUtils.isScreenOn(powerManager))
        {
          startActivity(new Intent(getApplicationContext(), TimeFirstActivity.class));
          TimeMainActivity.activeInstance.finish();
          TimeNewVideoAlbumActivity.instance.finish();
          TimeImportActivity.instance.finish();
          finish();
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  // Runs the configured action once the device is laid face down.
  class FaceDownListener
    implements SensorEventListener
  {

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Reads only the z axis, where gravity shows as about -9.8 m/s² when the screen faces the
     * ground. Taken together the checks fire only for z strictly between -10 and -9. With z = -9.5
     * the action runs once, a later -9.5 does nothing, and a reading of -8 re-arms it. Any
     * exception is swallowed.
     */
    public void onSensorChanged(SensorEvent event)
    {
      try
      {
        float zAxis = event.values[2];
        // Lifting the phone re-arms the action for the next time it lies face down.
        if (zAxis >= -9)
          actionTriggered = false;
        if ((zAxis <= 9.0F) || (zAxis >= 10.0F))
        {
          if (zAxis > -10.0F)
          {
            if (zAxis < -9.0F)
            {
              // The flag keeps the action to once each time the phone lies face down.
              if (!actionTriggered)
              {
                actionTriggered = true;
                // faceDownAction comes from the "selectedPos" preference: 1 launches the package
                // stored under "Package_Name", 2 opens the "URL_Name" link with ACTION_VIEW, and 0
                // goes to the home screen. Any other value does nothing but still uses up the
                // trigger, because the flag is set first.
                if (faceDownAction == 1)
                {
                  AppLockUtils.launchPackage(getApplicationContext(), getPackageManager(), preferences.getString("Package_Name", null));
                }
                if (faceDownAction == 2)
                {
                  url = preferences.getString("URL_Name", null);
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                if (faceDownAction == 0)
                {
                  Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                  homeIntent.addCategory(Intent.CATEGORY_HOME);
                  homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  startActivity(homeIntent);
                }
              }
            }
          }
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Loads the album in doInBackground and renders it in onPostExecute, so the media query stays
   * off the main thread while the views are touched only on it. The raw AsyncTask type hands the
   * list over as Object, and onPostExecute casts it back.
   */
  class LoadVideosTask extends AsyncTask
  {
    private final String albumName;

    LoadVideosTask(String albumName)
    {
      this.albumName = albumName;
    }

    protected ArrayList loadVideos(Void[] params)
    {
      return queryVideos(this.albumName);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      showVideos((ArrayList) result);
    }

    protected void onPreExecute()
    {
      albumNameText.setText("Loading Videos");
      super.onPreExecute();
    }

    /**
     * With an empty album only the name and "0 Video(s)" are shown and no adapter is set.
     * selectionAdapter then stays null, and onClick ignores the buttons. Otherwise the first item,
     * the newest, supplies the round preview.
     */
    protected void showVideos(ArrayList list)
    {
      albumNameText.setText(this.albumName);
      videoCountText.setText(Integer.toString(list.size()) + " Video(s)");
      if (list.size() > 0)
      {
        Glide.with(getApplicationContext()).load(((PhotoItem)list.get(0)).path).asBitmap().centerCrop().error(2130837693).into(new ThumbnailTarget(previewImage));
        selectionAdapter = new SelectableVideoAdapter(TimeNewVidePhotoActivity.this, list, TimeNewVidePhotoActivity.this);
        selectionAdapter.notifyCountChanged(0);
        gridView.setAdapter(selectionAdapter);
      }
    }

    protected Object doInBackground(Object[] params) {
		return this.loadVideos((Void[]) params);
	}

	// Shows the first video's thumbnail as a round preview.
	class ThumbnailTarget extends BitmapImageViewTarget
	    {
	      ThumbnailTarget(ImageView imageView)
	      {
	        super(imageView);
	      }

	      /**
	       * Swaps Glide's plain bitmap for a circular drawable of the same bitmap in the preview
	       * image.
	       */
	      protected void setResource(Bitmap bitmap)
	      {
	        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
	        drawable.setCircular(true);
	        TimeNewVidePhotoActivity.this.previewImage.setImageDrawable(drawable);
	      }
	    }

	}

	private GridView gridView = null;

  SelectableVideoAdapter selectionAdapter;
  Sensor sensor;
  public int faceDownAction;
  TelephonyManager telephonyManager;
  PowerManager powerManager;
  SensorManager sensorManager;
  ImageView previewImage;
  /**
   * Latch shared with FaceDownListener: it is true from the moment the action runs until z rises
   * to -9 or above.
   */
  boolean actionTriggered;
  SharedPreferences preferences;
	String url;
  TextView albumNameText;
  TextView selectedCountText;
  TextView videoCountText;

  private SensorEventListener sensorListener = new FaceDownListener();
  /**
   * Replaced on each onStop. The previous timer is cancelled first, so only one exit check is
   * pending.
   */
  private Timer timer;

  /**
   * Returns the album's video file paths, newest first by DATE_TAKEN, matching the bucket display
   * name exactly through a bound argument. Any failure, including a null cursor, is printed and
   * yields the items gathered so far, which may be an empty list.
   */
  private ArrayList<PhotoItem> queryVideos(String albumName) {
		ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
		try {
			Cursor cursor = this
					.getContentResolver()
					.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							null,
							MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?",
							new String[] { albumName },
							MediaStore.Images.Media.DATE_TAKEN + " DESC");

			// The count check keeps an empty result from reading a row that is not there.
			// moveToFirst is needed because the do-while reads the current row before advancing.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));

					items.add(new PhotoItem(path, true, new File(
							path).getName(), true));

				} while (cursor.moveToNext());
				cursor.close();
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}
  
 
	@Override
  	public void updateSelectionCount(int count) {
		this.selectedCountText.setText(count + " items(s) selected");
	}

	@Override
  	public void onClick(View v) {
		// The buttons do nothing until a non-empty album has loaded its adapter.
		if (this.selectionAdapter == null)
			return;
		switch (v.getId()) {
			case 2131427618:
				this.selectionAdapter.selectAll();
				break;
			case 2131427619:
				this.selectionAdapter.deselectAll();
				break;
			case 2131427617:
				ArrayList paths = this.selectionAdapter.getSelectedPaths();
				// An empty selection shows a toast and keeps the screen open. Otherwise the paths
				// go back to the caller under "paths" with RESULT_OK, and the activity finishes.
				if (paths.isEmpty()) {
					Toast.makeText(this, "must select atleast One Video", Toast.LENGTH_LONG).show();
					break;
				} else {
					Intent intent = new Intent();
					intent.putExtra("paths", paths);

					setResult(Activity.RESULT_OK, intent);

					finish();
				}

			}
	}

	@SuppressWarnings("deprecation")
	@Override
  	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.timer_staggeredphotobucket);
		AppLockUtils.setupRootView(findViewById(R.id.parent));
		this.preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		findViewById(R.id.pickupone).setBackgroundColor(getResources().getColor(R.color.timer_dark));
		this.powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		this.telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		this.gridView = ((GridView) findViewById(R.id.grid_photo));
		this.previewImage = ((ImageView) findViewById(R.id.bucket_preview_image));

		// The preview is a square a quarter of the screen width: 120 * 720 / 480 = 180 px on a 720
		// px wide display. Multiplying before dividing keeps the integer result exact for such
		// widths.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		this.previewImage.setLayoutParams(new RelativeLayout.LayoutParams(
				120 * screenWidth / 480, 120 * screenWidth / 480));

		this.albumNameText = ((TextView) findViewById(R.id.bucket_preview_name));
		this.albumNameText.setTypeface(AppLockUtils.typeface);

		TextView titleText = ((TextView) findViewById(R.id.txtAlbumTitle));
		titleText.setText("Video Gallery");
		titleText.setTypeface(AppLockUtils.typeface);

		this.videoCountText = ((TextView) findViewById(R.id.photo_count));
		this.selectedCountText = ((TextView) findViewById(R.id.txtSelectedCount));

		this.videoCountText.setTypeface(AppLockUtils.typeface);
		this.selectedCountText.setTypeface(AppLockUtils.typeface);

		// The load starts before the buttons get listeners. Clicks that arrive before it finishes
		// hit the null-adapter guard in onClick.
		new LoadVideosTask(getIntent().getStringExtra("albumName")).execute(new Void[0]);
		findViewById(R.id.btnSelectAll).setOnClickListener(this);
		findViewById(R.id.btnUnselectall).setOnClickListener(this);
		findViewById(R.id.btnImportSelected).setOnClickListener(this);
		// Face-down handling is set up only when the "faceDown" preference is true. The action
		// choice is read once here, and the first accelerometer in the list is used.
		try {
			if (preferences.getBoolean("faceDown", false)) {
				faceDownAction = preferences.getInt("selectedPos", 0);
				sensorManager = ((SensorManager) getSystemService(Context.SENSOR_SERVICE));
				sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
				sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		} catch (Exception e) {
		}
	}

  @Override
  protected void onDestroy()
  {
    // Removes the keep-screen-on flag added in onCreate.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    super.onDestroy();
  }

  protected void onPause()
  {
    overridePendingTransition(0, R.anim.bottom_out);
    super.onPause();
  }

  protected void onResume()
  {
    // Registers again the listener removed in onStop. sensorManager is non-null only when
    // face-down was enabled in onCreate.
    overridePendingTransition(R.anim.bottom_in, android.R.anim.fade_out);
    try
    {
      if (sensorManager != null)
      {
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
      }
    }
    catch (Exception e)
    {
    }
    super.onResume();
  }

  public void onStart()
  {
    super.onStart();
  }

  /**
   * The listener is removed so face-down actions cannot fire while the activity is stopped. The
   * exit check is scheduled only when onCreate obtained a TelephonyManager.
   */
  public void onStop()
  {
    super.onStop();
    try
    {
      if (sensorManager != null)
      {
        sensorManager.unregisterListener(sensorListener);
      }
    }
    catch (Exception e)
    {
    }
    if (telephonyManager != null)
    {
      if (timer != null)
        timer.cancel();
      timer = new Timer();
      timer.schedule(new ExitCheckTask(), 1000L);
    }
  }
}
