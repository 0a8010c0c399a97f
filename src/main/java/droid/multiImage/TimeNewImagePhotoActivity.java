/*
 * Shows the images of the MediaStore bucket named by the "albumName" extra in a selectable grid
 * and returns the chosen paths. LoadAlbumTask queries the bucket off the main thread, then shows
 * an empty view or builds the PhotoAdapter, whose selection changes arrive through
 * updateSelectionCount. Confirming returns the paths in a "paths" extra with RESULT_OK. With the
 * "faceDown" preference on, an accelerometer listener, registered in onCreate and onResume and
 * removed in onStop, runs a chosen action when the phone lies face down. onStop also schedules a
 * one-second check that can close this and other activities.
 */
package droid.multiImage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import droid.files.config.AdConfig;

import velrezo.applock.AppLockUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import timer.lock.ui.TimeFirstActivity;
import timer.lock.ui.TimeImportActivity;
import timer.lock.ui.TimeMainActivity;

public class TimeNewImagePhotoActivity extends Activity implements View.OnClickListener, SelectionCallback
{
    private GridView gridView = null;
    ImageView albumImage = null;
    /**
     * Null until a non-empty album has loaded; each handler checks for null before using it.
     */
    PhotoAdapter photoAdapter;
    TextView countText;
    TextView selectedText;
    TextView albumNameText;
    SharedPreferences prefs;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    String lastUrl;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Set on the first face-down reading and cleared when the phone is lifted, so the face-down
     * action fires once each time the phone lies face down.
     */
    boolean exitTriggered = false;
    /**
     * Read from the "selectedPos" preference: 0 opens the home screen, 1 launches the package
     * saved under "Package_Name", 2 opens the URL saved under "URL_Name".
     */
    public int selectedMode;
    
    /**
     * Runs once on the timer thread one second after onStop. If a call is active or another
     * package is in the foreground, it finishes this activity and the three others it refers to;
     * if the screen is off, it starts TimeFirstActivity and finishes the same four. Exceptions are
     * caught and ignored.
     */
    class ExitTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                if (AppLockUtils.isInCall(TimeNewImagePhotoActivity.this.telephonyManager) || !AppLockUtils.getForegroundPackage(TimeNewImagePhotoActivity.this.getApplicationContext()).equals(TimeNewImagePhotoActivity.this.getPackageName()))
                {
                    TimeMainActivity.activeInstance.finish();
                    TimeNewImageAlbumActivity.instance.finish();
                    TimeImportActivity.instance.finish();
                    TimeNewImagePhotoActivity.this.finish();
                }
                if (!AppLockUtils.isScreenOn(TimeNewImagePhotoActivity.this.powerManager))
                {
                    TimeNewImagePhotoActivity.this.startActivity(new Intent(TimeNewImagePhotoActivity.this.getApplicationContext(), TimeFirstActivity.class));
                    TimeMainActivity.activeInstance.finish();
                    TimeNewImageAlbumActivity.instance.finish();
                    TimeImportActivity.instance.finish();
                    TimeNewImagePhotoActivity.this.finish();
                }
            }
            catch (Exception e)
            {
                
            }
        }
    }
    
    /**
     * Runs queryPhotos in doInBackground and binds the result in onPostExecute on the main thread,
     * so views are touched only after the query ends.
     */
    class LoadAlbumTask extends AsyncTask<Void, Integer, ArrayList<PhotoItem>>
    {
        private final String albumName;
        
        LoadAlbumTask(String albumName)
        {
            this.albumName = albumName;
        }
        
        protected ArrayList<PhotoItem> loadInBackground(Void... params)
        {
            return queryPhotos(this.albumName);
        }
        
        
        /**
         * An empty list hides the grid and two other views and shows the empty view. Otherwise the
         * first photo, the newest by DATE_TAKEN, becomes the round header image, and the grid gets
         * a PhotoAdapter.
         */
        protected void onAlbumLoaded(ArrayList<PhotoItem> photos)
        {
            albumNameText.setText(this.albumName);
            countText.setText(photos.size() + " Picture(s)");
            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            decodeOpts.inJustDecodeBounds = true;
            
            if (photos.size() < 1)
            {
                findViewById(2131427626).setVisibility(View.VISIBLE);
                findViewById(2131427620).setVisibility(View.GONE);
                findViewById(2131427617).setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
            }
            else
            {
                Glide.with(TimeNewImagePhotoActivity.this.getApplicationContext())
                .load(photos.get(0).path)
                .asBitmap().centerCrop().error(2130837692)
                .into(new ThumbnailTarget(albumImage));
                
                photoAdapter = new PhotoAdapter(TimeNewImagePhotoActivity.this, photos, false, TimeNewImagePhotoActivity.this);
                // Toggles start hidden in PhotoAdapter; making them visible before setAdapter
                // means the first bind already shows them.
                photoAdapter.setCheckVisibility(View.VISIBLE);
                gridView.setAdapter(photoAdapter);
            }
        }

        @Override
        protected ArrayList<PhotoItem> doInBackground(Void... params)
        {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(ArrayList<PhotoItem> photos)
        {
            onAlbumLoaded(photos);
        }
      
        /**
         * Wraps the loaded bitmap in a circular RoundedBitmapDrawable, so the header shows a round
         * crop of the cover.
         */
        class ThumbnailTarget extends BitmapImageViewTarget {
        	ThumbnailTarget(ImageView view) {
        		super(view);
        	}
        
        	@Override
        	protected void setResource(Bitmap bitmap) {
        		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        		drawable.setCircular(true);
        		albumImage.setImageDrawable(drawable);
        	}
        }
    
    }
    
    /**
     * Lists the images in the named bucket, newest by DATE_TAKEN first, as PhotoItem entries named
     * by their file names. A failing query is printed and returns whatever was gathered, often an
     * empty list, which onAlbumLoaded shows as an empty album.
     */
    private ArrayList<PhotoItem> queryPhotos(String albumName) 
    {
    	ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
        try 
        {                
        	Cursor cursor = getContentResolver().query(
        		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
        		null, 
        		MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " = ?",
        		new String[] { String.valueOf(albumName) }, 
        		MediaStore.Images.Media.DATE_TAKEN + " DESC");
                
            if (cursor.getCount() > 0) 
            {
                cursor.moveToFirst();
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // Both flags are set true; PhotoAdapter reads only path and selected.
                    photos.add(new PhotoItem(path, true, new File(path).getName(), true));
            	} while (cursor.moveToNext());
                cursor.close();
            } 
            else 
            {
                cursor.close();
            }
        } 
        catch (Exception e) 
        {
        	e.printStackTrace();
        } 
        return photos;
    }
    
    /**
     * Ignores clicks before an album has loaded. With nothing selected it shows a toast and stays
     * open; otherwise it returns the selected paths and finishes.
     */
    class ConfirmClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) 
		{
			if (photoAdapter == null)
				return;
			ArrayList<String> selectedPhotos = photoAdapter.getSelectedPaths();
			if(selectedPhotos.isEmpty())
				Toast.makeText(TimeNewImagePhotoActivity.this, "must select atleast One Image", Toast.LENGTH_LONG).show();
			else
			{
				Intent intent = new Intent();
		        intent.putExtra("paths", selectedPhotos);
		        setResult(RESULT_OK, intent);
		        finish();        
			}
		}
    }
    
    private class SensorListener implements SensorEventListener 
    {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) 
		{
			try
			{
				// values[2] is the acceleration out of the screen: about +9.8 face up and about
				// -9.8 face down.
				float zAxis = event.values[2];
				// Lifting the phone re-arms the action for the next time it lies face down.
				if (zAxis >= -9)
					exitTriggered = false;
				
				// The face-down band lies below the reset threshold: a reading of -9.5 fires once
				// and sets exitTriggered, and nothing more happens until a reading of -9 or above,
				// such as -5 when tilted, clears it. Readings between 9 and 10, face up, take no
				// action.
				if (zAxis > 9 && zAxis < 10) 
				{

				} 
				else if (zAxis > -10 && zAxis < -9) 
				{
					// device lies face down
					if (!exitTriggered) 
					{
						exitTriggered = true;
						// A mode other than 0, 1 or 2 only sets exitTriggered.
						if (selectedMode == 1) 
						{
							AppLockUtils.launchPackage(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
						}
						if (selectedMode == 2) 
						{
							lastUrl = prefs.getString("URL_Name", null);
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lastUrl)));
						}
						if (selectedMode == 0) 
						{
							Intent homeIntent = new Intent(Intent.ACTION_MAIN);
							homeIntent.addCategory(Intent.CATEGORY_HOME);
							homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(homeIntent);
							return;
						}
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
    	
    }

    @Override
    public void updateSelectionCount(int selectedCount) 
    {
    	// Called by PhotoAdapter after each click, select-all or clear, with its running count.
    	selectedText.setText(selectedCount + " items(s) selected");
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		// These ids are the select-all and clear buttons bound in onCreate. Both need
		// photoAdapter, which exists only once a non-empty album has loaded; before that they do
		// nothing.
		case 2131427618:
			if (photoAdapter != null)
				photoAdapter.toggleSelectAll();
			break;
		case 2131427619:
			if (photoAdapter != null)
				photoAdapter.clearSelection();
			break;
		default:
			break;
		}		
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Keeps the display on while this screen is open; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(2130903078);
        AppLockUtils.setupRootView(findViewById(2131427759));
		findViewById(2131427520).setBackgroundColor(getResources().getColor(2131230840));
       
        // Initialize sharedPreferences and Manager
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        gridView = (GridView) findViewById(2131427625);
        this.albumImage = (ImageView) findViewById(2131427621);
        int screenWidth = AdConfig.screenWidth;
        int screenHeight = AdConfig.screenHeight;
        // The round header scales by height on tablets or in landscape and by width otherwise: a
        // width of 720 gives 720 * 120 / 480 = 180 px square.
        if (TimeNewImageAlbumActivity.isTablet || TimeNewImageAlbumActivity.isLandscape) {
            this.albumImage.setLayoutParams(new RelativeLayout.LayoutParams((screenHeight * 120) / 480, (screenHeight * 120) / 480));
        } else {
            this.albumImage.setLayoutParams(new RelativeLayout.LayoutParams((screenWidth * 120) / 480, (screenWidth * 120) / 480));
        }
        albumNameText = (TextView) findViewById(2131427622);
        countText = (TextView) findViewById(2131427623);
        selectedText = (TextView) findViewById(2131427624);
        
        albumNameText.setTypeface(AppLockUtils.typeface);
        countText.setTypeface(AppLockUtils.typeface);
        selectedText.setTypeface(AppLockUtils.typeface);
       
        // The query starts before the buttons are wired; until it finishes, photoAdapter is null,
        // and the handlers check for that.
        new LoadAlbumTask(getIntent().getStringExtra("albumName")).execute();
        
        findViewById(2131427617).setOnClickListener(new ConfirmClickListener());
        findViewById(2131427618).setOnClickListener(this);
        findViewById(2131427619).setOnClickListener(this);
        try 
        {
            // Without the preference, sensorManager stays null, and onResume and onStop skip
            // sensor work. When no accelerometer is listed, get(0) throws and the catch skips
            // registration.
            if (prefs.getBoolean("faceDown", false)) 
            {
                selectedMode = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) 
        {
        }
    }
    
    @Override
    protected void onDestroy() 
    {
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	super.onDestroy();
    }
    
    @Override
	protected void onPause() 
	{
		overridePendingTransition(0, 2130968591);
		super.onPause();
	}

	@Override
	protected void onResume() 
	{				
		try
		{
			// Re-registers after onStop removed the listener; sensorManager is set only when
			// face-down detection was set up in onCreate.
			if (sensorManager != null) 
        	{
        		sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch(Exception e)
		{
			
		}
				
		overridePendingTransition(2130968586, android.R.anim.fade_out);
		super.onResume();
	}

    @Override
    public void onStart() 
    {
        super.onStart();
    }
    
    @Override
    public void onStop() 
    {
        super.onStop();   
        try
        { 
        	if(sensorManager!=null)
        	{
        		sensorManager.unregisterListener(sensorListener);
        	}
        }
        catch(Exception e)
        {
        	
        } 
        if (telephonyManager != null) 
        {
        	  // Cancelling the earlier Timer keeps at most one exit check pending; the new one
        	  // runs ExitTimerTask once after 1000 ms.
        	  if (timer != null)
        		  timer.cancel();
        	  timer = new Timer();
        	  timer.schedule(new ExitTimerTask(), 1000L);
		}
    }    
    
    /**
     * Initialized with the field declaration, so it already exists when onCreate registers it.
     */
    private SensorListener sensorListener = new SensorListener();
    private Timer timer;

}
