/*
 * Lets the user pick a lock-screen background from a grid and writes the chosen image to
 * lock_bg.jpg in app-private storage. onCreate fills items with the bundled images under the bg
 * asset folder and the files already in the BackGround directory, then starts a
 * LoadBackgroundsRunnable on a new thread with this activity, while addNewFiles merges further
 * items and skips names already on disk. Tapping a remote item downloads it and marks it local, so
 * a second tap applies it; tapping a local item decodes it to screen size, and SaveBackgroundTask
 * writes it off the UI thread and finishes the screen. A gallery pick goes through
 * TimeCropBgActivity instead, and a successful crop also closes this screen.
 */
package velrezo.applock;

import timer.lock.ui.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import model.BackgroundItem;
import droid.background.download.BackgroundDownloader;
import timer.lock.ui.Marker;
import timer.lock.ui.TimeCropBgActivity;

public class TimeBackGroundsActivity extends Activity implements AdapterView.OnItemClickListener, Marker {


    /**
     * Absolute path of the BackGround folder under getFilesDir(), set in onCreate; being static,
     * it is shared by all instances, and the download listener and addNewFiles build local paths
     * from it, so it is null until onCreate has run.
     */
    public static String backgroundDir;
    /**
     * Backing list of the grid adapter; onItemClick and the download listener index straight into
     * it by grid position, so its order must match what the grid shows.
     */
    ArrayList<BackgroundItem> items = new ArrayList<BackgroundItem>();

    ImageGridAdapter adapter;
    String bgAssetDir;
    boolean fromLock;
    /**
     * Absolute paths of the files found in backgroundDir during onCreate; addNewFiles checks
     * against it so a background that is already downloaded is not listed twice.
     */
    ArrayList<String> existingFiles = new ArrayList<String>();
    private InterstitialAd interstitialAd;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * True only when an active network exists and reports itself connected; onCreate reads it once
     * to show or hide the no-internet banner, so the banner does not change later while the screen
     * is open.
     */
    final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Resolves a picked image URI to a file path through the MediaStore DATA column, returning
     * null for a null uri and the URI's own path when the query gives no cursor. An empty result
     * makes getString throw, and the catch in onActivityResult then shows an error and finishes.
     */
    public String getPathFromUri(Uri uri) {
        String imgPath = null;
        if (uri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            if (cursor == null) {
                imgPath = uri.getPath();
            } else {
                int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                imgPath = cursor.getString(idx);
            }
        }
        return imgPath;
    }

    /**
     * Passes the decoded bitmap to SaveBackgroundTask so the JPEG write runs off the UI thread;
     * that task also finishes the activity when it succeeds.
     */
    public void saveBackground(Bitmap bitmap) {
        new SaveBackgroundTask(bitmap).execute();
    }


    /**
     * Appends each item whose file name is not already listed as backgroundDir/name, e.g. an item
     * ending in /sky.jpg is skipped when backgroundDir/sky.jpg was found at startup. An exception
     * ends the loop silently, and the adapter is refreshed either way, so this must run on the UI
     * thread.
     */
    public void addNewFiles(ArrayList<BackgroundItem> nFiles) {
        try {
            for (BackgroundItem item : nFiles) {
                if (!existingFiles.contains(backgroundDir + "/" + (new File(item.path).getName()))) {
                    items.add(item);
                }
            }
        } catch (Exception e) {
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 is the gallery pick; the chosen image is sent to
        // TimeCropBgActivity as request 5565.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            if (data != null) {
                try {
                    String imagePath = getPathFromUri(data.getData());
                    Intent cropImage = new Intent(getApplicationContext(), TimeCropBgActivity.class);
                    cropImage.putExtra("path", imagePath);
                    startActivityForResult(cropImage, 5565);
                } catch (Exception e) {
                    Toast.makeText(TimeBackGroundsActivity.this, "Error setting gallry background\n try again", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else if (requestCode == 5565 && resultCode == RESULT_OK) {
            // After a successful crop only a toast is shown here and the screen closes; this
            // branch writes no file itself.
            Toast.makeText(TimeBackGroundsActivity.this, "Lock Background has been set", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_act);
        // Ad setup failures are swallowed so the picker still opens without the banner.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad in the background.
            AdView adView = (AdView) this.findViewById(R.id.adView);
            adView.loadAd(adRequest);
        } catch (Exception e) {
        }

        findViewById(R.id.actionBar).setBackgroundColor(getResources().getColor(R.color.titleBar));
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();
        try {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.intertistialKey));
            AdRequest interstitialRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(interstitialRequest);
        } catch (Exception e) {
        }


       // fromLock hides the gallery button below, and after a save it makes SaveBackgroundTask
       // return RESULT_OK to the caller instead of showing the second toast.
       fromLock = getIntent().getBooleanExtra("fromLock", false);




        AppLockUtils.setupRootView(findViewById(R.id.rootGallery));
        // Writes the display size into AppLockUtils' static fields; onItemClick decodes every
        // image to this width and to this height minus 100 pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AppLockUtils.screenWidth = metrics.widthPixels;
        AppLockUtils.screenHeight = metrics.heightPixels;




        bgAssetDir = "bg";
        TextView noConnBanner = (TextView) findViewById(R.id.no_internet_banner);
        GridView gv = (GridView) findViewById(R.id.backgroundGrid);
        noConnBanner.setVisibility(isNetworkAvailable() ? View.GONE : View.VISIBLE);
        try {
            String[] bgFiles = getAssets().list(bgAssetDir);

            for (String f : bgFiles) {
                items.add(new BackgroundItem("file:///android_asset/bg/" + f, null, true));
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The folder is created when absent so the listFiles call below has a directory to read.
        backgroundDir = getFilesDir().getAbsolutePath() + "/BackGround";
        File backgroundDirFile = new File(backgroundDir);
        if (!backgroundDirFile.exists()) {
            backgroundDirFile.mkdirs();
        }

        // Already downloaded files are recorded in existingFiles and shown as local items after
        // the asset items.
        for (File f : backgroundDirFile.listFiles()) {
            existingFiles.add(f.getAbsolutePath());
            items.add(new BackgroundItem(f.getAbsolutePath(), null, true));
        }

        adapter = new ImageGridAdapter(this, items, bgAssetDir);

        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);


        // Started only after the adapter is attached, since addNewFiles refreshes that adapter.
        new Thread(new LoadBackgroundsRunnable(this)).start();


        findViewById(R.id.galleryBack).setOnClickListener(new BackClickListener());
        if (fromLock) {
            findViewById(R.id.pick_image_btn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.pick_image_btn).setOnClickListener(new PickImageClickListener());
        }

    }

    /**
     * Index of the last remote item tapped; DownloadListener.onSuccess updates the item at this
     * index, so only one pending download is tracked at a time.
     */
    private int clickedPosition;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BackgroundItem selectedBackground = items.get(position);
        // Remote items are downloaded first and applied only on a later tap; local items are
        // decoded and saved right away.
        if (!selectedBackground.isLocal) {
            clickedPosition = position;
            new BackgroundDownloader(this, downloadListener).startDownload(selectedBackground.path);
        } else {
            // Asset URLs are decoded from the APK's assets, while any other local path is read as
            // a plain file.
            if (selectedBackground.path.contains("android_asset")) {

                saveBackground(AppLockUtils.decodeAssetBitmap(getApplicationContext(),
                        items.get(position).path.replace("file:///android_asset/", ""),
                        AppLockUtils.screenWidth,
                        AppLockUtils.screenHeight-100));

            } else {
                saveBackground(AppLockUtils.decodeFileBitmap(selectedBackground.path,
                        AppLockUtils.screenWidth,
                        AppLockUtils.screenHeight-100));
            }
        }
    }


    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    class PickImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1001);
        }
    }

    private Marker noOpListener = new NoOpBackgroundListener();



    private BackgroundDownloader.DownloadListener downloadListener = new DownloadListener();

    class NoOpBackgroundListener implements Marker {
    }

    class DownloadListener implements BackgroundDownloader.DownloadListener {

        @Override
        public void onSuccess() {
            // Repoints the item to its downloaded copy, keeping the file name: a path ending in
            // /sky.jpg becomes backgroundDir/sky.jpg, and thumbnail is reset to null just as for
            // the items built in onCreate.
            BackgroundItem selectedItem = items.get(clickedPosition);
            selectedItem.isLocal = true;
            selectedItem.path = backgroundDir + "/" + (new File(selectedItem.path).getName());
            selectedItem.thumbnail = null;
            adapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), "Select again to apply background", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure() {
        }
    }

    /**
     * Writes one bitmap as the lock background: a toast on the UI thread, the file write in
     * doInBackground, then the result, toasts and finish in onPostExecute.
     */
    class SaveBackgroundTask extends AsyncTask<Void, Void, Void> {

        private final Bitmap bitmap;

        SaveBackgroundTask(Bitmap bitmap) {
            super();
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(TimeBackGroundsActivity.this, "Saving..", Toast.LENGTH_SHORT).show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Always overwrites the same lock_bg.jpg, so each choice replaces the previous
                // background; quality 100 keeps JPEG loss to a minimum.
                FileOutputStream out = new FileOutputStream(
                        new File(TimeBackGroundsActivity.this.getFilesDir() + "/lock_bg.jpg"));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Not saved: onCancelled runs instead of onPostExecute, so no success is shown.
                cancel(false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            Toast.makeText(TimeBackGroundsActivity.this, "Lock Background has been set", Toast.LENGTH_LONG).show();
            // When opened from the lock screen the caller receives RESULT_OK; otherwise a second
            // toast confirms the change.
            if (fromLock) {
                TimeBackGroundsActivity.this.setResult(RESULT_OK, new Intent());
            } else {
                Toast.makeText(getApplicationContext(), "Applock background changed", Toast.LENGTH_LONG).show();
            }
            TimeBackGroundsActivity.this.finish();
            // The interstitial is shown only if it finished loading since onCreate; if not, no ad
            // appears.
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
            super.onPostExecute(aVoid);
        }

    }

    @Override
    protected void onPause() {
        // Applies the exit animation pair as this screen leaves the foreground; onResume below
        // sets the entry pair.
        overridePendingTransition(android.R.anim.fade_in, R.anim.hold);
        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(R.anim.slide_in, android.R.anim.fade_out);
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
