/*
 * Lets the user pick a destination folder, then moves one file or a list of files into it by
 * renaming. A background task refills the shared static items list, and the UI thread wraps that
 * list in a new adapter. Tapping a row whose enabled flag is clear opens it, and Back goes up
 * until it reaches the folder named lockFileName. Paste moves the paths from the launching intent
 * into currentPath and returns RESULT_OK, while Cancel and Back at the top return RESULT_CANCELED.
 * Each pause schedules a one-shot check that can close this screen and the main one.
 */
package timer.lock.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.filelist.FileListAdapter;
import droid.files.config.AdConfig;
import velrezo.applock.AppLockUtils;
import velrezo.applock.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class TimeMoveFileActivity extends Activity implements AdapterView.OnItemClickListener{
    
    /**
     * Rebuilt on every load from the static items list, and its count decides whether the
     * empty-folder prompt appears.
     */
    FileListAdapter adapter;
    /**
     * Static and replaced on every load, in the background; the rows shown are the ones the current
     * adapter was built from.
     */
    public static ArrayList items = new ArrayList();
    /**
     * Folder being browsed and the destination of a paste. Back changes it to the parent folder,
     * and a tap on a row without the enabled flag changes it to that row. A null value, or one of
     * at most one character, makes a load fall back to the lock folder under the app's files
     * directory.
     */
    String currentPath = AdConfig.privateDir;
    ListView listView;
    PowerManager powerManager;
    TextView statusText;
    TelephonyManager telephonyManager;
    /**
     * Single file to move, taken from the "filePath" extra; it is used only when filePaths is
     * empty.
     */
    String sourcePath;
    ArrayList filePaths = new ArrayList();
    /**
     * Timer for the check scheduled on pause, kept so that the next pause can cancel it.
     */
    Timer _timer;

    /**
     * Name of the top folder: Back stops climbing there, and it also names the fallback folder
     * under getFilesDir().
     */
    private String lockFileName = "locker1762";

    /**
     * Each call starts a new task, and the list is redrawn only when that task posts its result.
     */
    private void loadDirectories () {
        new LoadDirectoriesTask().execute();
    }
    
    
    @Override
    public void onBackPressed() {
        
        // Climbs one level per press. With currentPath ".../locker1762/photos", the first press
        // loads ".../locker1762". The next press sees that name, compared trimmed and ignoring
        // case, and closes with RESULT_CANCELED. If getParent() returns null, the reload uses the
        // fallback folder and the following press takes the null branch below.
        if (currentPath != null) {
            File currentFilePath = new File(currentPath);
            if (!currentFilePath.getName().trim().equalsIgnoreCase(lockFileName)) {
                currentPath = currentFilePath.getParent();
                loadDirectories();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Error. try again", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_move_file);
        
        // Ad loading errors are swallowed so the rest of the screen still sets up.
        try {
            AdRequest request = new AdRequest.Builder().build();
            AdView adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(request);
        } catch (Exception e) {
        }

        
        View  filterView = findViewById(R.id.filter_view);
        filterView.setBackgroundColor(getResources().getColor(R.color.filter_color));
        View applockTextView = findViewById(R.id.title_textview);
        AppLockUtils.setupRootView(applockTextView);
        statusText = (TextView)findViewById(R.id.list_status_text);
        powerManager= (PowerManager)getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // statusText must already be assigned here, because execute() runs onPreExecute at once on
        // this thread. listView is touched only in onPostExecute, which runs after onCreate
        // returns, so assigning it on the next line is early enough.
        loadDirectories();
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        findViewById(R.id.cancel_paste_button).setOnClickListener(new CancelClickListener());
        findViewById(R.id.paste_button).setOnClickListener(new PasteClickListener());
        
        Intent intent = getIntent();
        sourcePath = intent.getStringExtra("filePath");
        filePaths = intent.getStringArrayListExtra("filePaths");
        // A missing "filePaths" extra becomes an empty list, so the paste handler can test its
        // size and fall back to the single sourcePath.
        if (filePaths == null) {
            filePaths = new ArrayList();
        }
        ((TextView)findViewById(R.id.list_top_text)).setTypeface(AppLockUtils.typeface);
        ((TextView)findViewById(R.id.list_status_text)).setTypeface(AppLockUtils.typeface);

    }
    
    /**
     * Background reload: onPreExecute shows the loading text, doInBackground calls loadItems to
     * rebuild items off the UI thread, and onPostExecute calls showItems to bind the result.
     */
    class LoadDirectoriesTask extends AsyncTask<Void, Void, Void> {

        protected Void loadItems(Void... params) {

            // A path of length 0 or 1 counts as no path. For example, currentPath "/" loads
            // getFilesDir()/locker1762 instead.
            if (currentPath != null && currentPath.length() > 1) {
                items = buildItems(currentPath);
            } else {
                items = buildItems(getFilesDir() + "/" + lockFileName);
            }
            return null;
        }

        protected void showItems(Void result) {
            
            // The row layout is set on the adapter class, not on an instance, before the adapter
            // is built.
            FileListAdapter.layoutId = R.layout.list_item; 
            adapter = new FileListAdapter(TimeMoveFileActivity.this, items,true);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(TimeMoveFileActivity.this);
            statusText.setVisibility(View.GONE);
            
            // An empty folder shows "Move Here..." in place of the hidden status line, marking it
            // as a valid target.
            if (adapter.getCount() <1)
            {
                Log.d("sure","list empty");
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Move Here...");
            }
            super.onPostExecute(result);
        }
        
        @Override
        protected void onPreExecute() {

            statusText.setVisibility(View.VISIBLE);
            statusText.setText("Loading Directories...");
            super.onPreExecute();
        }
        
        // Directories first, then files with an icon chosen by file type
        private ArrayList buildItems(String path) {
            
            ArrayList list = new ArrayList();
            File currentFilePath = new File(path);
            File[] files = currentFilePath.listFiles();
            // A folder that is missing or unreadable lists as empty.
            if (files == null)
                return list;
            String itemPath;
            String title;
            boolean enabled;
            boolean displayThumbnail = false;
            int defaultIcon;

            for (File file : files) {
                if (file.isDirectory()) {
                    itemPath = file.getAbsolutePath();
                    // Title is the text after the last slash, so "/data/files/locker1762/photos"
                    // gives "photos".
                    title = itemPath.substring(itemPath.lastIndexOf("/") + 1, itemPath.length());
                    // Folder rows get false as the second argument, the folder icon and no
                    // thumbnail.
                    list.add(new LockItem(itemPath, false, title, false, AdConfig.folderIcon));
                }
            }

            for (File file : files) {
                if (!file.isDirectory()) {
                    itemPath = file.getAbsolutePath();
                    title = itemPath.substring(itemPath.lastIndexOf("/") + 1, itemPath.length());
                    enabled = true;
                    displayThumbnail = false;
                    defaultIcon = AdConfig.imageIcon;
                    // Each test is a case-sensitive substring search over the whole absolute path,
                    // tried in the order image, video, text. For example, "clip.mp4" gets the
                    // video icon with a thumbnail, "notes.txt" gets the text icon without one, and
                    // "data.bin" keeps the image icon without a thumbnail.
                    if (itemPath.contains("jpg") || itemPath.contains("jpeg") || itemPath.contains("JPG") || itemPath.contains("JPEG") || itemPath.contains("PNG") || itemPath.contains("png") || itemPath.contains("gif")) {
                        displayThumbnail = true;
                        defaultIcon = AdConfig.imageIcon;
                    } else if (itemPath.contains("mp4") || itemPath.contains("3gp") || itemPath.contains("avi") || itemPath.contains("mkv")) {
                        displayThumbnail = true;
                        defaultIcon = AdConfig.videoIcon;
                    } else if (itemPath.contains("txt")) {
                        defaultIcon = AdConfig.textIcon;
                    }
                    list.add(new LockItem(itemPath, enabled, title, displayThumbnail, defaultIcon));
                }
            }
            
            return list;
        }


        @Override
        protected Void doInBackground(Void... params) {
            // loadItems replaces the static items list, and the task result itself is always null.
            loadItems(params);
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            
            // Runs on the UI thread, so the adapter and views can be replaced safely from here.
            showItems(result);
            
        }
        
    }
    
    /**
     * Leaves without moving anything.
     */
    class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
            
        }
        
    }
    
    class PasteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            
            // With several paths, each file is renamed into currentPath. The screen closes with
            // RESULT_OK once the loop ends, whatever each rename returned.
            if(filePaths.size() > 0)
            {
                Iterator<String> iterator = filePaths.iterator();
                while (iterator.hasNext()) {
                    String path = iterator.next();
                    
                    File file = new File(path);
                    // The destination keeps the source's name: currentPath "/a/locker1762/docs"
                    // and source "/x/b.txt" give "/a/locker1762/docs/b.txt".
                    File dstFile = new File(currentPath+"/"+file.getName());
                    // renameTo would replace a file of the same name, so that one is left as it is.
                    if (!dstFile.exists())
                        file.renameTo(dstFile);
                }
                setResult(RESULT_OK);
                finish();
                
            } else {
                File fileToBeRenamed = new File(sourcePath);
                File dstFile = new File(currentPath+"/"+fileToBeRenamed.getName());
                // Because of the short-circuit, renameTo runs only when the destination is free,
                // so status is true only after an actual move.
                boolean status = !dstFile.exists() && fileToBeRenamed.renameTo(dstFile);
                // On failure, or when the folder already holds that name (the source's own folder
                // too), the activity stays open so another folder can be picked.
                if(status) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastHelper.showToast(TimeMoveFileActivity.this, "Source and Destination is same.Please select another folder.");
                }
            }
            
        }
        
    }
    
    // Closes the screens when a call is active, another app is in front or the screen is off
    class CheckLockTask extends
            TimerTask {
        
        @Override
        public void run() {
            
            // Any exception raised during the checks is swallowed, so the timer thread ends
            // quietly.
            try {
                
                {
                    // When a call is active, or the foreground package is not this app, both the
                    // main screen's active instance and this screen are finished.
                    if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                        TimeMainActivity.activeInstance.finish();
                        TimeMoveFileActivity.this.finish();
                        
                    }
                    // When the screen is off, TimeFirstActivity is also started before both
                    // screens are finished.
                    if (!AppLockUtils.isScreenOn(powerManager)) {
                        startActivity(new Intent(getApplicationContext(), TimeFirstActivity.class));
                        TimeMainActivity.activeInstance.finish();
                        TimeMoveFileActivity.this.finish();
                    }
                }
            } catch (Exception ex) {
            }
        }
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // The position maps into the list's own adapter, which a reload replaces only on the UI
        // thread.
        LockItem item = (LockItem) parent.getItemAtPosition(position);
        // A row with the enabled flag set only shows a hint toast. Any other row's title becomes
        // currentPath, and the list reloads from there.
        if (item.enabled) {
            try {
                Toast.makeText(getApplicationContext(), "Select Directory or Paste here", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {}
        } else {
            currentPath = item.title;
            loadDirectories();
        }
        
    }

    @Override
    protected void onPause() {

        // One-shot check 1000 ms after pausing. Each pause cancels the previous Timer and creates a
        // new one.
        if (telephonyManager != null) {
            if (_timer != null)
                _timer.cancel();
            _timer = new Timer();
            _timer.schedule(new CheckLockTask(), 1000);

        }

        // Exit animation applied on every pause, paired with the slide-up entry set in onResume.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_down);
        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(R.anim.slide_up_in, android.R.anim.fade_out);
        super.onResume();
    }

    /**
     * Lifecycle pass-throughs that add no work of their own.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
