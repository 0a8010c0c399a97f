/*
 * Robolectric tests that walk the import flow from the vault's importButton through
 * TimeImportActivity, an album list and a photo or video grid, then pass each finished screen's
 * result back up the chain with returnTo. MediaProvider, registered under the "media" authority,
 * answers the screens' MediaStore queries from in-memory tables that media() fills with real files
 * in a cache-dir gallery. The static AdConfig.privateDir and currentPath are shared state: setUp
 * points them at one folder and tearDown clears them. open and started build each screen from its
 * captured intent and record its controller in last, which leave uses to stop it and wait for its
 * delayed close.
 */
package timer.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import droid.files.config.AdConfig;
import droid.multiImage.TimeNewImageAlbumActivity;
import droid.multiImage.TimeNewImagePhotoActivity;
import droid.multiVideo.TimeNewVidePhotoActivity;
import droid.multiVideo.TimeNewVideoAlbumActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: importing pictures, videos and new notes into the vault, from the vault's importButton. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	/** MediaStore's provider: an images and a video table whose second column is the file path. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * In-memory database created in onCreate; its rows exist only as long as this provider
		 * instance, and setUp makes a new one per test.
		 */
		SQLiteDatabase db;
		/** Every cursor handed out, so a test can see that the screens closed them. */
		List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Both tables get the same columns, so one query path serves pictures and videos.
			for (String table : new String[] { "images", "video" })
				db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, datetaken INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			Cursor cursor = db.query(uri.getPathSegments().get(1), projection, selection, args, null, null, sortOrder);
			cursors.add(cursor);
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The row is inserted into the table named by the URI, and the same URI is returned
			// rather than one for the new row.
			db.insert(uri.getPathSegments().get(1), null, values);
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	Context app;
	MediaProvider media;
	File gallery;
	TimeMainActivity vault;
	/**
	 * Controller of the screen most recently built by started(); each new screen overwrites it, so
	 * a test that needs an earlier one must copy it first.
	 */
	ActivityController<? extends Activity> last;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// AsyncTasks run in place; their results are delivered when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Both paths point to the same folder, so the vault opens at the private root; being
		// static, they must be reset in tearDown or they carry into the next test.
		AdConfig.privateDir = AdConfig.currentPath = app.getFilesDir() + "/locker1762";
		// Registering under the "media" authority routes the content resolver's MediaStore URIs to
		// this provider.
		media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
		gallery = new File(app.getCacheDir(), "DCIM");
		gallery.mkdirs();
		// The vault is built last so that its setup already sees the provider and the AdConfig
		// paths.
		vault = Robolectric.buildActivity(TimeMainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		AdConfig.privateDir = AdConfig.currentPath = null;
	}

	/** A file in the gallery with its MediaStore row in the given album; a later time is newer. */
	File media(Uri table, String name, String album, long time) throws Exception {
		File file = new File(gallery, name);
		// Three bytes make the file exist with content, so a move or copy has something to carry.
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		ContentValues values = new ContentValues();
		// _data holds the absolute path, which is what the import screens read to find the file.
		values.put("_data", file.getAbsolutePath());
		values.put("bucket_display_name", album);
		values.put("datetaken", time);
		app.getContentResolver().insert(table, values);
		return file;
	}

	/** Presses a view of one screen and sets up the screen it starts for result. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Activity from, int viewId) throws Exception {
		from.findViewById(viewId).performClick();
		return started(from);
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T started(Activity from) throws Exception {
		// The recorded request is taken off the list, so each open or started call must follow
		// exactly one new start.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		// The class is loaded by name from the intent, so the caller's T decides what it receives;
		// setup runs create, start and resume, then makes the screen visible.
		last = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		// Idling delivers results of AsyncTasks that already ran in place, such as a loaded album.
		shadowOf(Looper.getMainLooper()).idle();
		return (T) last.get();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void returnTo(Activity parent, Activity child) {
		// The child must have called finish itself, otherwise there is no result to pass on.
		assertTrue(child.isFinishing());
		// The child's intent serves as the request intent, so the parent matches the result to the
		// request it made.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The grid's cell at a position, as its adapter binds it. */
	static View cell(Activity activity, int position) {
		AbsListView grid = (AbsListView) activity.findViewById(R.id.grid_photo);
		// Passing a null convertView binds a fresh cell through the adapter, so clicks on its
		// views reach the adapter's own listeners.
		return grid.getAdapter().getView(position, null, grid);
	}

	static String selected(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txtSelectedCount)).getText().toString();
	}

	@Test
	public void twoPicturesPickedMoveIntoThePicturesFolder() throws Exception {
		// Times 3, 2 and 1 make a the newest and c the oldest.
		File a = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "Camera", 3);
		File b = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.jpg", "Camera", 2);
		File c = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "c.jpg", "Camera", 1);
		TimeImportActivity importer = open(vault, R.id.importButton);
		TimeNewImageAlbumActivity albums = open(importer, R.id.importPictures);
		AbsListView albumList = (AbsListView) albums.findViewById(R.id.albumList);
		View row = albumList.getAdapter().getView(0, null, albumList);
		// The album row counts all three pictures in "Camera".
		assertEquals("3 Image(s)", ((TextView) row.findViewById(R.id.txtVideoCount)).getText().toString());
		albumList.performItemClick(row, 0, 0);
		TimeNewImagePhotoActivity photos = started(albums);
		// Cells are sized from the one AdConfig screen size, not 0 px.
		assertTrue(cell(photos, 0).findViewById(R.id.imgThumbnail).getLayoutParams().width > 0);
		// Cells 0 and 1 are picked; the asserts below show they are a and b, so the grid lists the
		// newest first.
		cell(photos, 0).findViewById(R.id.check).performClick();
		cell(photos, 1).findViewById(R.id.check).performClick();
		assertEquals("2 items(s) selected", selected(photos));
		photos.findViewById(R.id.btnImportSelected).performClick();
		// Results are handed back innermost first: photos to albums, albums to importer, importer
		// to vault.
		returnTo(albums, photos);
		returnTo(importer, albums);
		returnTo(vault, importer);

		File pictures = new File(AdConfig.privateDir, "Pictures");
		assertTrue(new File(pictures, "a.jpg").exists() && new File(pictures, "b.jpg").exists());
		// The originals are gone and c was not picked, so the import moves files instead of
		// copying them and leaves unpicked ones alone.
		assertFalse(a.exists() || b.exists());
		assertTrue(c.exists());
		// The media scanner is given each original path after the move.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(a.getAbsolutePath()));
		// After the import returns, the vault's item list includes the Pictures folder.
		assertTrue(vault.items.stream().anyMatch(item -> item.title.equals(pictures.getAbsolutePath())));
	}

	@Test
	public void aPickedVideoMovesIntoTheVideosFolder() throws Exception {
		File v1 = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v1.mp4", "Movies", 2);
		File v2 = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v2.mp4", "Movies", 1);
		TimeImportActivity importer = open(vault, R.id.importButton);
		TimeNewVideoAlbumActivity albums = open(importer, R.id.importVideos);
		AbsListView albumList = (AbsListView) albums.findViewById(R.id.albumList);
		albumList.performItemClick(albumList.getAdapter().getView(0, null, albumList), 0, 0);
		TimeNewVidePhotoActivity videos = started(albums);
		// With times 2 and 1, cell 1 is the older v2, which is the file expected in Videos below.
		cell(videos, 1).findViewById(R.id.check).performClick();
		assertEquals("1 items(s) selected", selected(videos));
		videos.findViewById(R.id.btnImportSelected).performClick();
		returnTo(albums, videos);
		returnTo(importer, albums);
		returnTo(vault, importer);

		assertTrue(new File(AdConfig.privateDir, "Videos/v2.mp4").exists());
		assertFalse(v2.exists());
		assertTrue(v1.exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(v2.getAbsolutePath()));
	}

	@Test
	public void aSavedNewNoteAppearsInTheVault() throws Exception {
		// The vault shows its Files folder, where new notes go.
		AdConfig.currentPath = AdConfig.privateDir + "/Files";
		// The vault is rebuilt so that its setup reads the new currentPath.
		vault = Robolectric.buildActivity(TimeMainActivity.class).setup().get();
		TimeImportActivity importer = open(vault, R.id.importButton);
		ViewNoteActivity note = open(importer, R.id.newNote);
		assertTrue(note.getIntent().getBooleanExtra("isnew", false));
		((EditText) note.findViewById(R.id.noteText)).setText("Shopping list");
		note.findViewById(R.id.imgSave).performClick();
		returnTo(importer, note);
		returnTo(vault, importer);

		// The note is saved under its first word: "Shopping list" gives "Shopping.txt".
		File saved = new File(AdConfig.currentPath, "Shopping.txt");
		assertEquals("Shopping list", new String(Files.readAllBytes(saved.toPath())));
		// The refreshed vault lists exactly one item, the saved note.
		assertEquals(Collections.singletonList(saved.getAbsolutePath()),
				vault.items.stream().map(item -> item.title).collect(Collectors.toList()));
	}

	@Test
	public void emptySelectionIsRefusedAndSelectAllSetsTheCount() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Each album gets three items, with times 0, 1 and 2.
			media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + ".jpg", "Camera", i);
			media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, i + ".mp4", "Movies", i);
		}
		for (Class<? extends Activity> screen : new Class[] { TimeNewImagePhotoActivity.class, TimeNewVidePhotoActivity.class }) {
			String album = screen == TimeNewImagePhotoActivity.class ? "Camera" : "Movies";
			// The grid screen is built directly with an albumName extra, without going through an
			// album list.
			Activity photos = Robolectric.buildActivity(screen, new Intent().putExtra("albumName", album)).setup().get();
			// Idling delivers the loaded album, so the buttons act on three items.
			shadowOf(Looper.getMainLooper()).idle();
			// With nothing selected, import is refused with a toast and the screen stays open.
			photos.findViewById(R.id.btnImportSelected).performClick();
			assertFalse(photos.isFinishing());
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("must select atleast One"));
			photos.findViewById(R.id.btnSelectAll).performClick();
			assertEquals("3 items(s) selected", selected(photos));
			// One unchecked by hand after select all counts down from the whole album.
			cell(photos, 0).findViewById(R.id.check).performClick();
			assertEquals("2 items(s) selected", selected(photos));
			photos.findViewById(R.id.btnUnselectall).performClick();
			assertEquals("0 items(s) selected", selected(photos));
			// After unselect all, the count is zero and import is refused again.
			photos.findViewById(R.id.btnImportSelected).performClick();
			assertFalse(photos.isFinishing());
		}
	}

	@Test
	public void albumScreensCloseTheirMediaCursors() throws Exception {
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "Camera", 1);
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", "Movies", 1);
		TimeImportActivity importer = open(vault, R.id.importButton);
		// Both album screens are opened in turn from the same importer, and each open takes that
		// click's new request.
		for (int button : new int[] { R.id.importPictures, R.id.importVideos }) {
			Activity albums = open(importer, button);
			AbsListView albumList = (AbsListView) albums.findViewById(R.id.albumList);
			albumList.performItemClick(albumList.getAdapter().getView(0, null, albumList), 0, 0);
			// Each album holds one file, so its count text starts with "1 ".
			assertTrue(((TextView) started(albums).findViewById(R.id.photo_count)).getText().toString().startsWith("1 "));
		}
		// A non-empty list keeps the loop below from passing with nothing checked.
		assertFalse(media.cursors.isEmpty());
		for (Cursor cursor : media.cursors)
			assertTrue(cursor.isClosed());
	}

	@Test
	public void selectButtonsBeforeTheAlbumLoadsOrOnAnEmptyAlbumDoNothing() throws Exception {
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "Camera", 1);
		// Pictures: pressed before the loaded album reaches the screen.
		press(Robolectric.buildActivity(TimeNewImagePhotoActivity.class, new Intent().putExtra("albumName", "Camera")).create().get());
		// Videos: an album with none, whose buttons stay shown.
		Activity videos = Robolectric.buildActivity(TimeNewVidePhotoActivity.class, new Intent().putExtra("albumName", "None")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0 Video(s)", ((TextView) videos.findViewById(R.id.photo_count)).getText().toString());
		press(videos);
	}

	static void press(Activity screen) {
		// Select all, unselect all and import are each pressed, and none of them may close the
		// screen.
		for (int button : new int[] { R.id.btnSelectAll, R.id.btnUnselectall, R.id.btnImportSelected }) {
			screen.findViewById(button).performClick();
			assertFalse(screen.isFinishing());
		}
	}

	/** Stops a screen and gives its leave check, due one second later, time to close it. */
	void leave(ActivityController<? extends Activity> screen) throws Exception {
		screen.pause().stop();
		// Polls for up to 40 × 100 ms = 4 s of real time and stops as soon as the screen is
		// finishing.
		for (int i = 0; i < 40 && !screen.get().isFinishing(); i++)
			Thread.sleep(100);
		// Idling runs whatever the leave check posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void photoScreensCloseTheVaultWhenLeftAndKeepTheFaceDownAction() throws Exception {
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "Camera", 1);
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", "Movies", 1);
		// faceDown turns the action on; selectedPos 2 makes it open URL_Name, while selectedPos 0
		// later yields the home screen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("faceDown", true)
				.putInt("selectedPos", 2).putString("URL_Name", "http://example.org/").commit();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is registered so that the screens' sensor listeners receive the events
		// sent below.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);

		// Pictures: face down opens the chosen URL; the screen going off closes every screen and
		// brings back the clock.
		TimeImportActivity importer = open(vault, R.id.importButton);
		Activity albums = open(importer, R.id.importPictures);
		AbsListView albumList = (AbsListView) albums.findViewById(R.id.albumList);
		// A null view is enough, because the click reaches the list's item listener by position.
		albumList.performItemClick(null, 0, 0);
		Activity photos = started(albums);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 0, -9.5f }).build());
		assertEquals("http://example.org/", shadowOf(photos).getNextStartedActivity().getDataString());
		// With the screen reported off, leaving the photo screen below closes every screen and
		// starts TimeFirstActivity.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		leave(last);
		assertTrue(photos.isFinishing() && albums.isFinishing() && importer.isFinishing() && vault.isFinishing());
		assertEquals(TimeFirstActivity.class.getName(), shadowOf(photos).getNextStartedActivity().getComponent().getClassName());

		// Videos: going from the album to its videos keeps the screens; another app in front
		// closes them all.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
		// A vault opened with face-down off, so only the video screen reacts (home this time).
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("faceDown", false).commit();
		// This vault is set up while face-down is off; the preference is switched on again right
		// after for the screens opened from it.
		vault = Robolectric.buildActivity(TimeMainActivity.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("faceDown", true).putInt("selectedPos", 0).commit();
		importer = open(vault, R.id.importButton);
		albums = open(importer, R.id.importVideos);
		// The album screen's controller is saved, because started() below overwrites last.
		ActivityController<? extends Activity> albumScreen = last;
		albumList = (AbsListView) albums.findViewById(R.id.albumList);
		albumList.performItemClick(null, 0, 0);
		photos = started(albums);
		// Stopping the album screen to show its own grid leaves the album and importer open.
		leave(albumScreen);
		assertFalse(albums.isFinishing() || importer.isFinishing());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 0, -9.5f }).build());
		assertTrue(shadowOf(photos).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// Starts recorded so far are cleared, so the null check at the end sees only what leaving
		// causes.
		shadowOf(photos).clearNextStartedActivities();
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other.app", 1, new String[] { "com.other.app" });
		other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// A different process reported in the foreground counts as another app in front.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
		leave(last);
		assertTrue(photos.isFinishing() && albums.isFinishing() && importer.isFinishing() && vault.isFinishing());
		// This time every screen closes without starting anything, unlike the screen-off case.
		assertNull(shadowOf(photos).getNextStartedActivity());
	}
}
