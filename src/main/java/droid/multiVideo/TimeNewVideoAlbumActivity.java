/*
 * Lists the distinct video album names from the media store, newest-video album first, and passes
 * the user's final pick back to its caller. onCreate stores the screen size in AdConfig for the
 * picker adapters, then fills albums with one PhotoItem per name. A tapped row opens
 * TimeNewVidePhotoActivity with that name; an OK result comes back unchanged and closes this
 * screen as well. Each onStop schedules TimeImportActivity.ExitCheckTask after one second.
 */
package droid.multiVideo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import droid.files.config.AdConfig;
import droid.multiImage.PhotoItem;

import timer.lock.ui.R;
import timer.lock.ui.TimeImportActivity;

import velrezo.applock.AppLockUtils;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Lists the device's video albums, one VideoAdapter row each. A row opens
 * TimeNewVidePhotoActivity, and the "paths" it picks are passed on to the caller.
 */
public class TimeNewVideoAlbumActivity extends Activity implements AdapterView.OnItemClickListener {

    public static TimeNewVideoAlbumActivity instance;
    /**
     * Indices match list positions; onItemClick reads the name at the tapped position.
     */
    ArrayList<PhotoItem> albums = new ArrayList<PhotoItem>();
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The picker adapters size their cells from the one AdConfig screen size.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AdConfig.screenWidth = metrics.widthPixels;
        AdConfig.screenHeight = metrics.heightPixels;
        setContentView(R.layout.time_new_video_album_activity);
        AppLockUtils.setupRootView(findViewById(R.id.albumRoot));

        // Album names in the order of their newest video.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media.BUCKET_DISPLAY_NAME }, null, null,
                MediaStore.Video.Media.DATE_TAKEN + " DESC");
        ArrayList<String> names = new ArrayList<String>();
        // With no cursor, albums stays empty and the noAlbums view replaces the list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                // One cursor row per video means repeated bucket names; only the first of each is
                // kept, so rows Movies, Camera, Movies give Movies then Camera. Null names are
                // skipped.
                if (name != null && !names.contains(name)) {
                    names.add(name);
                    albums.add(new PhotoItem(null, false, name, true));
                }
            }
            cursor.close();
        }
        ListView listView = (ListView) findViewById(R.id.albumList);
        listView.setEmptyView(findViewById(R.id.noAlbums));
        listView.setAdapter(new VideoAdapter(this, albums));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, TimeNewVidePhotoActivity.class);
        intent.putExtra("albumName", albums.get(position).name);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves this screen open on the album list.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The old timer is cancelled first so repeated stops leave only one pending check.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new TimeImportActivity.ExitCheckTask(this), 1000L);
    }
}
