/*
 * Lets the user crop an image, passed by path in the "path" intent extra, to a fixed 5:8 frame and
 * saves the result as the lock background. ImageLoadTask decodes the file off the UI thread behind
 * a progress dialog and then adds a CropImageView filling the container. If decoding fails, the
 * activity closes. saveCroppedBitmap starts BackgroundSaveTask, which writes lock_bg.jpg to
 * app-private storage, sets RESULT_OK only on success, and then leaves through onBackPressed,
 * where a loaded interstitial ad is shown.
 */
package timer.lock.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import velrezo.applock.AppLockUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class TimeCropBgActivity extends Activity {

	com.edmodo.cropper.CropImageView cropView;
	RelativeLayout container;

	private InterstitialAd _interstitialAd;
	 /**
	  * Called from onCreate so the ad has time to load before the user leaves; load failures are
	  * ignored.
	  */
	 private void loadInterstitialAd() {
	     // Create an ad.
	   try {
	        _interstitialAd = new InterstitialAd(this);
	        _interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
	        AdRequest adRequest = new AdRequest.Builder().build();
	        _interstitialAd.loadAd(adRequest);
		} catch (Exception e) {}
	}	
	 
	class BackgroundSaveTask extends AsyncTask<Void,Void,Void> {

		private final Bitmap bitmap;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the UI thread.
		 */
		private boolean saved;

		BackgroundSaveTask(Bitmap bitmap) {
			this.bitmap=bitmap;
		}
		@Override
		protected void onPreExecute() {
			Toast.makeText(TimeCropBgActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				FileOutputStream out = new FileOutputStream(new File(getFilesDir()+"/lock_bg.jpg"));
				// Quality 100 gives the largest, least lossy JPEG. An existing lock_bg.jpg is
				// overwritten.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (saved)
				setResult(RESULT_OK);
			// Leaves whether or not the write succeeded. A failed save simply returns without
			// RESULT_OK, so the caller can tell the two apart.
			onBackPressed();
		}
	}

	public void saveCroppedBitmap(Bitmap bitmap) {
		new BackgroundSaveTask(bitmap).execute();
	}
	
	 @Override
	public void onBackPressed() {
		 try {
		 // Any failure in showing the ad is swallowed, so back navigation always continues to
		 // super.onBackPressed.
		 if(_interstitialAd.isLoaded())
			 _interstitialAd.show();
		} catch (Exception e) {
			//ad load fail.
		}
		super.onBackPressed();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_background_activity);
		container = (RelativeLayout) findViewById(R.id.cropContainer);
		loadInterstitialAd();
		
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_crop_back);
		ImageButton saveBtn = (ImageButton) findViewById(R.id.btn_confirm);

		backBtn.setOnClickListener(new CropBackClickListener(this));
		saveBtn.setOnClickListener(new CropConfirmClickListener(this));

		new ImageLoadTask().execute();

	}

	@Override
	public View onCreateView(View parent, String name, Context context,AttributeSet attrs) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			return super.onCreateView(parent, name, context, attrs);
		}
		else {
			return super.onCreateView(parent, name, context, attrs);
		}
	}
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

		ProgressDialog progressDialog;

		/**
		 * Created here, on the UI thread where execute() is called, because the dialog must be
		 * built and shown from that thread.
		 */
		ImageLoadTask() {
			progressDialog = new ProgressDialog(TimeCropBgActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("please wait..");
			progressDialog.show();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String path = getIntent().getStringExtra("path");
			// Decodes at reduced size bounded by the screen, with 100 pixels of height held back.
			return AppLockUtils.decodeFileBitmap(path,AppLockUtils.screenWidth,AppLockUtils.screenHeight-100);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			progressDialog.dismiss();
			if(bitmap==null) {
				Toast.makeText(getApplicationContext(), "could not find image", Toast.LENGTH_SHORT).show();
				// A missing or unreadable file closes the activity, so cropView is never set and
				// no crop UI appears.
				TimeCropBgActivity.this.finish();
			}
			else {
				cropView = new com.edmodo.cropper.CropImageView(getApplicationContext());
				cropView.setImageBitmap(bitmap);
				cropView.setBackgroundColor(Color.BLACK);
				// With the ratio fixed at 5:8, a frame 500 pixels wide is always 800 pixels tall.
				cropView.setAspectRatio(5, 8);
				cropView.setFixedAspectRatio(true);
				container.addView(cropView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
		}

	}
}
