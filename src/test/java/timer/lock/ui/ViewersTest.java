/*
 * Robolectric tests that open the vault screen, tap one stored file and check the image, video or
 * note viewer it starts, using real files written into a fresh vault folder. Each test first
 * resets the static AdConfig paths, then writes its files, then calls tap, which builds
 * TimeMainActivity, finds the tapped item by file name and builds the viewer from the exact intent
 * the vault started. The tests share static state that outlives any one activity: AdConfig paths,
 * the TimeMainActivity.items list and TimeImportActivity.instance. Background work posts back to
 * the main looper, so the until helper interleaves real sleeps with looper idles until a condition
 * holds.
 */
package timer.lock.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import droid.files.config.AdConfig;

/** Issue 7: the vault's image, video and note viewers, opened by a tap in the vault. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

	/**
	 * Set again by openVaultRoot before each test; vault is set only by tap, so leave and any
	 * check of vault.adapter need a tap first.
	 */
	Context app;
	File vaultDir;
	TimeMainActivity vault;

	@Before
	public void openVaultRoot() {
		// As the clock does when it opens the vault.
		app = RuntimeEnvironment.getApplication();
		// Static AdConfig fields outlive each activity and test, so all three are reset here and
		// no earlier test's folder or export choice carries over.
		vaultDir = new File(app.getFilesDir(), "locker1762");
		vaultDir.mkdirs();
		AdConfig.privateDir = vaultDir.getAbsolutePath();
		AdConfig.currentPath = null;
		AdConfig.restorePath = null;
		// commit stores the preference synchronously, so it is in place before the first activity
		// of the test reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showHinttNew", false).commit();
	}

	/**
	 * Writes a blank w by h ARGB_8888 bitmap as PNG, whose intrinsic size later equals w by h,
	 * e.g. 20 by 10. The file is returned so tests can compare its bytes or check that it exists.
	 */
	File png(String name, int w, int h) throws Exception {
		File f = new File(vaultDir, name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/**
	 * The text is encoded with the platform default charset.
	 */
	File file(String name, String text) throws Exception {
		File f = new File(vaultDir, name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** Lets the background work (vault loading, Glide, delete/move/copy, timers) post back until done holds. */
	void until(BooleanSupplier done) throws Exception {
		// At most 250 rounds of 20 ms, about 5 s of real time. The sleep lets real background
		// threads finish, and the idle runs whatever they posted to the main looper; the final
		// assert fails the test if done never held.
		for (int k = 0; k < 250 && !done.getAsBoolean(); k++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	Drawable page(ViewImageActivity v, int i) {
		// Pages carry the tag "iv" plus their index, e.g. "iv0". If that page is not attached,
		// findViewWithTag yields null and getDrawable throws.
		return ((ImageView) v.viewPager.findViewWithTag("iv" + i)).getDrawable();
	}

	/** The first page's shown width; none while Glide swaps the image. */
	int width(ViewImageActivity v) {
		// A 20 by 10 image gives 20, or 10 once turned by 90 degrees. Returning 0 while no
		// drawable is set lets until keep polling.
		return page(v, 0) == null ? 0 : page(v, 0).getIntrinsicWidth();
	}

	/** Opens the vault and taps the item named name; returns the viewer it starts. */
	<T extends Activity> ActivityController<T> tap(String name, Class<T> viewer) throws Exception {
		// setup runs create, start and resume; the vault fills its adapter in the background, so
		// the wait comes before items is read.
		vault = Robolectric.buildActivity(TimeMainActivity.class).setup().get();
		until(() -> vault.adapter != null);
		int pos = 0;
		// Linear search by packageName, which holds the file name here, with no bound: a name that
		// is not listed ends in IndexOutOfBoundsException.
		while (!TimeMainActivity.items.get(pos).packageName.equals(name))
			pos++;
		vault.listView.performItemClick(null, pos, 0);
		// getNextStartedActivity consumes the intent, and the viewer is built from it, so it sees
		// the same extras the vault passed.
		Intent started = shadowOf(vault).getNextStartedActivity();
		assertEquals(viewer.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(viewer, started).setup();
	}

	ViewImageActivity image(String name) throws Exception {
		ViewImageActivity v = tap(name, ViewImageActivity.class).get();
		// The shown page gets its drawable asynchronously, so the wait is for the page at
		// currentIndex rather than page 0.
		until(() -> page(v, v.currentIndex) != null);
		return v;
	}

	String name(ViewImageActivity v, int i) {
		return ((LockItem) v.items.get(i)).packageName;
	}

	@Test
	public void imageViewerSwipesShowsTitleAndTapTogglesBars() throws Exception {
		png("holiday_photo.png", 20, 10);
		png("b.png", 20, 10);
		file("list.txt", "x");
		// list.txt is not an image, so the viewer holds only the two PNGs.
		ViewImageActivity v = image("holiday_photo.png");
		assertEquals(2, v.items.size());
		// The shown image need not be index 0, so 1 - shown flips between the two pages: 0 goes to
		// 1 and 1 goes to 0.
		int shown = v.viewPager.getCurrentItem();
		assertEquals("holiday_photo.png", name(v, shown));
		// The title keeps the first ten characters and adds "..": "holiday_photo.png" gives
		// "holiday_ph..".
		assertEquals("holiday_ph..", v.titleView.getText().toString());

		v.viewPager.setCurrentItem(1 - shown, false);
		assertEquals("b.png", v.titleView.getText().toString());
		assertEquals(1 - shown, v.currentIndex);

		View page = v.viewPager.findViewWithTag("iv" + v.currentIndex);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 20 ms apart make a tap; idling two seconds lets any
		// delayed hiding of the bars run before they are checked.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, v.topBar.getVisibility());
		assertEquals(View.GONE, v.bottomBar.getVisibility());
		v.toggleControls();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, v.topBar.getVisibility());
		assertEquals(View.VISIBLE, v.bottomBar.getVisibility());
	}

	@Test
	public void rotateTurnsTheShownImageOnlyAndEachAngleIsItsOwn() throws Exception {
		File f = png("wide.png", 20, 10);
		byte[] before = Files.readAllBytes(f.toPath());
		ViewImageActivity v = image("wide.png");
		// 20 is the width of the unrotated 20 by 10 image.
		assertEquals(20, width(v));

		// Each angle is cached apart: 90 and back to 0 each show their own bitmap.
		v.findViewById(R.id.ImageViewer_imageViewRotateCW).performClick();
		// Clockwise turns it to 10 wide and 20 high; counter-clockwise returns to 20 wide, and a
		// second counter-clockwise gives 10 wide again.
		until(() -> width(v) == 10);
		assertEquals(20, page(v, 0).getIntrinsicHeight());
		v.findViewById(R.id.ImageViewer_imageViewRotateCCW).performClick();
		until(() -> width(v) == 20);
		v.findViewById(R.id.ImageViewer_imageViewRotateCCW).performClick();
		until(() -> width(v) == 10);
		// The angle is kept as -90 rather than 270, and the file's bytes are unchanged, so
		// rotation affects only what is shown.
		assertEquals(-90f, (Float) v.rotations.get(0), 0f);
		assertArrayEquals(before, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void slideshowAdvancesEveryStoredSecondsAndShuffleReachesTheLastImage() throws Exception {
		// Stored before the viewer opens, so the slideshow reads an interval of one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("interval", 1).commit();
		png("one.png", 4, 4);
		png("two.png", 4, 4);
		ViewImageActivity v = image("one.png");
		v.viewPager.setCurrentItem(0, false);

		// "interval" counts seconds: the next image after 1 s, and the show stops after the last.
		v.findViewById(R.id.ImageViewer_layoutPlay).performClick();
		// 1300 ms of real time passes one 1 s interval, so exactly one advance, from 0 to 1.
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, v.viewPager.getCurrentItem());
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// At 1.8 s the show is still running on the last image.
		assertEquals(View.VISIBLE, v.pauseButton.getVisibility());
		// After about 4.3 s in all, the show has ended with the play control back, index 1 still
		// shown and the top bar visible.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, v.playButton.getVisibility());
		assertEquals(View.GONE, v.pauseButton.getVisibility());
		assertEquals(1, v.currentIndex);
		assertEquals(View.VISIBLE, v.topBar.getVisibility());

		// Shuffle draws from every image, the last one too.
		v.findViewById(R.id.ImageViewer_shuffleCheckLayout).performClick();
		assertTrue(v.shuffle);
		boolean reachedLast = false;
		// Each round starts again from index 0 and presses next; the bound of 40 rounds ends the
		// loop even if index 1 is never drawn.
		for (int k = 0; k < 40 && !reachedLast; k++) {
			v.viewPager.setCurrentItem(0, false);
			v.findViewById(R.id.ImageViewer_layoutNext).performClick();
			reachedLast = v.viewPager.getCurrentItem() == 1;
		}
		assertTrue(reachedLast);
	}

	@Test
	public void deleteRemovesTheFileFromDiskAndVaultAndClosesTheViewer() throws Exception {
		File f = png("gone.png", 4, 4);
		png("stays.png", 4, 4);
		ViewImageActivity v = image("gone.png");
		v.findViewById(R.id.ImageViewer_imageViewDelete).performClick();
		// The latest dialog is the delete confirmation opened by the click above.
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.deleteDialog_imageViewOkay).performClick();
		// Deletion runs in the background; the viewer finishing marks its end.
		until(v::isFinishing);
		assertFalse(f.exists());
		// Both the static item list and the vault's adapter shrink from two to one.
		assertEquals(1, TimeMainActivity.items.size());
		assertEquals("stays.png", TimeMainActivity.items.get(0).packageName);
		assertEquals(1, vault.adapter.getCount());
	}

	@Test
	public void exportMovesTheFileToTheExportFolder() throws Exception {
		File f = png("out.png", 4, 4);
		byte[] bytes = Files.readAllBytes(f.toPath());
		ViewImageActivity v = image("out.png");
		v.findViewById(R.id.ImageViewer_imageViewExport).performClick();
		// Row 0 of the folder list is the export target picked here.
		ListView folders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.exportDialog_listViewFolders);
		shadowOf(folders).performItemClick(0);
		until(v::isFinishing);
		// The target path is external storage, "/", the timer_directory string, then the file
		// name.
		File exported = new File(Environment.getExternalStorageDirectory() + "/"
				+ app.getString(R.string.timer_directory), "out.png");
		// Exporting moves the file: identical bytes in the target, nothing left in the vault.
		assertArrayEquals(bytes, Files.readAllBytes(exported.toPath()));
		assertFalse(f.exists());
		assertTrue(TimeMainActivity.items.isEmpty());
	}

	@Test
	public void shareCopiesOutOpensTheChooserAndSchedulesTheCleanup() throws Exception {
		File f = png("sent.png", 4, 4);
		ViewImageActivity v = image("sent.png");
		// Read before the click, so a cleanup alarm must fall within [now + 300000, now + 360000)
		// ms.
		long now = System.currentTimeMillis();
		v.findViewById(R.id.ImageViewer_imageViewShare).performClick();
		// The chooser appears only after the copy finishes in the background.
		until(() -> shadowOf(v).peekNextStartedActivity() != null);

		Intent chooser = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		// The shared stream's Uri path is used as a file path; its bytes match the original, which
		// stays in the vault.
		File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(copy.toPath()));
		assertTrue(f.exists());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertNotNull(alarm);
		assertEquals(TimeClearCacheService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(alarm.getTriggerAtMs() >= now + 5 * 60 * 1000 && alarm.getTriggerAtMs() < now + 6 * 60 * 1000);
	}

	@Test
	public void videoPlaysItsPathKeepsItsPlaceAndBackCloses() throws Exception {
		File f = file("clip.mp4", "v");
		ActivityController<VideoViewNEWActivity> c = tap("clip.mp4", VideoViewNEWActivity.class);
		VideoView video = (VideoView) c.get().findViewById(R.id.videoviewnew);
		// The video source is the plain absolute path of the vault file.
		assertEquals(f.getAbsolutePath(), shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());

		video.seekTo(4200);
		// recreate builds a new activity instance, so the view is looked up again; position 4200
		// and playback must survive.
		c.recreate();
		video = (VideoView) c.get().findViewById(R.id.videoviewnew);
		assertEquals(4200, video.getCurrentPosition());
		assertTrue(video.isPlaying());

		c.get().findViewById(R.id.back_layoutt).performClick();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void noteEditSavesRenamesAndTheVaultReloads() throws Exception {
		File f = file("old.txt", "hello");
		ActivityController<ViewNoteActivity> c = tap("old.txt", ViewNoteActivity.class);
		EditText text = (EditText) c.get().findViewById(R.id.noteText);
		// The editor shows a trailing newline that the file does not hold.
		assertEquals("hello\n", text.getText().toString());

		// Saving names the file after the first word of the text plus ".txt": "Shopping list"
		// gives "Shopping.txt", and the old file is removed.
		text.setText("Shopping list");
		c.get().findViewById(R.id.imgSave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertTrue(c.get().isFinishing());
		assertFalse(f.exists());
		File renamed = new File(vaultDir, "Shopping.txt");
		assertEquals("Shopping list", new String(Files.readAllBytes(renamed.toPath())));

		// The vault opened the note for a result; delivering RESULT_OK to it triggers a reload
		// that lists the renamed file.
		shadowOf(vault).receiveResult(shadowOf(vault).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		until(() -> TimeMainActivity.items.size() == 1 && vault.adapter.getCount() == 1);
		assertEquals("Shopping.txt", TimeMainActivity.items.get(0).packageName);
	}

	@Test
	public void noteCancelKeepsTheFileAndDropsANewEmptyOne() throws Exception {
		File f = file("keep.txt", "as it was");
		ActivityController<ViewNoteActivity> c = tap("keep.txt", ViewNoteActivity.class);
		((EditText) c.get().findViewById(R.id.noteText)).setText("changed");
		c.get().findViewById(R.id.imgCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		assertTrue(c.get().isFinishing());
		// Cancel leaves the file's content as it was.
		assertEquals("as it was", new String(Files.readAllBytes(f.toPath())));

		// A new note from the import screen.
		TimeImportActivity importer = Robolectric.buildActivity(TimeImportActivity.class).setup().get();
		importer.findViewById(R.id.newNote).performClick();
		Intent newNote = shadowOf(importer).getNextStartedActivity();
		File created = new File(newNote.getStringExtra("filePath"));
		assertTrue(created.exists());
		ViewNoteActivity note = Robolectric.buildActivity(ViewNoteActivity.class, newNote).setup().get();
		note.findViewById(R.id.imgCancel).performClick();
		assertFalse(created.exists());
		assertTrue(f.exists());
	}

	/** Stops the viewer (another screen in front); its check a second later closes it and the vault. */
	void leave(ActivityController<?> c) throws Exception {
		// pause and stop stand for another screen coming in front; until's roughly 5 s covers the
		// check a second later.
		c.pause().stop();
		until(() -> c.get().isFinishing() && vault.isFinishing());
	}

	@Test
	public void viewersCloseWithTheVaultInACallWithAnotherAppInFrontOrOnScreenOff() throws Exception {
		png("p.png", 4, 4);
		file("clip.mp4", "v");
		file("n.txt", "n");

		// Another app in front.
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// A foreground process under another name counts as another app in front.
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other", 1, null);
		other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(am).setProcesses(Collections.singletonList(other));
		ActivityController<ViewImageActivity> image = tap("p.png", ViewImageActivity.class);
		leave(image);
		// Renaming the process to this app's package stops the next case from also seeing another
		// app in front.
		other.processName = app.getPackageName();
		shadowOf(am).setProcesses(Collections.singletonList(other));

		// In a call.
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// OFFHOOK means a call is active; it is reset to IDLE so only the first leave of this case
		// sees it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		ActivityController<VideoViewNEWActivity> video = tap("clip.mp4", VideoViewNEWActivity.class);
		leave(video);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

		// Screen off: back to the start screen; no import screen open must not keep the note open.
		TimeImportActivity.instance = null;
		ActivityController<ViewNoteActivity> note = tap("n.txt", ViewNoteActivity.class);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
		leave(note);
		// On screen off the note viewer starts TimeFirstActivity.
		assertEquals(TimeFirstActivity.class.getName(),
				shadowOf(note.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void slideshowEndsOnTheLastImageAndWithTheViewer() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("interval", 1).commit();
		png("one.png", 4, 4);
		png("two.png", 4, 4);
		ActivityController<ViewImageActivity> c = tap("one.png", ViewImageActivity.class);
		ViewImageActivity v = c.get();
		v.viewPager.setCurrentItem(0, false);
		v.findViewById(R.id.ImageViewer_layoutPlay).performClick();
		// 2300 ms passes two 1 s intervals; with two images the show has reached the last one and
		// stopped there.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
		// A control pressed once the last image is up acts on that image.
		v.findViewById(R.id.ImageViewer_imageViewRotateCW).performClick();
		// The rotation is stored for index 1, the image shown when the show stopped.
		assertEquals(90f, (Float) v.rotations.get(1), 0f);

		// Back during a show ends the show with the viewer.
		v.viewPager.setCurrentItem(0, false);
		v.findViewById(R.id.ImageViewer_layoutPlay).performClick();
		v.findViewById(R.id.ImageViewer_imageViewBack).performClick();
		// The viewer is fully destroyed while the show would still be running.
		c.pause().stop().destroy();
		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
		// 1300 ms later the pager is still at 0, so no advance ran after the viewer ended.
		assertEquals(0, v.viewPager.getCurrentItem());
	}

	@Test
	public void aFolderPickedForAnExportLastsForThatExportOnly() throws Exception {
		// As a pick of the removable card leaves it (Robolectric has no second volume).
		AdConfig.restorePath = Environment.getExternalStorageDirectory() + "/Card/Timer";
		png("a.png", 4, 4);
		png("b.png", 4, 4);
		ViewImageActivity v = image("a.png");
		v.findViewById(R.id.ImageViewer_imageViewExport).performClick();
		ListView folders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.exportDialog_listViewFolders);
		shadowOf(folders).performItemClick(0);
		until(v::isFinishing);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Card/Timer/a.png").exists());

		// The internal choice is the internal export folder again.
		image("b.png").findViewById(R.id.ImageViewer_imageViewExport).performClick();
		folders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.exportDialog_listViewFolders);
		// Row 0 is the internal export folder again, so the earlier choice held for that one
		// export only.
		assertEquals(Environment.getExternalStorageDirectory() + "/" + app.getString(R.string.timer_directory),
				folders.getAdapter().getItem(0));
	}

	@Test
	public void noteSaveKeepsTheNoteWhoseNameItTakes() throws Exception {
		// A note already holds the name the edited note would take.
		File other = file("Shopping.txt", "milk");
		File f = file("old.txt", "hello");
		ActivityController<ViewNoteActivity> c = tap("old.txt", ViewNoteActivity.class);
		((EditText) c.get().findViewById(R.id.noteText)).setText("Shopping list");
		c.get().findViewById(R.id.imgSave).performClick();
		assertTrue(c.get().isFinishing());
		assertEquals("milk", new String(Files.readAllBytes(other.toPath())));
		// The other note keeps "milk", and the edited note is saved under its old name.
		assertEquals("Shopping list", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void noteSaveThatFailsStaysOpen() throws Exception {
		file("n.txt", "hello");
		ActivityController<ViewNoteActivity> c = tap("n.txt", ViewNoteActivity.class);
		// The storage goes from under the open note, so the write fails.
		FileUtils.deleteDirectory(vaultDir);
		((EditText) c.get().findViewById(R.id.noteText)).setText("unsaved");
		c.get().findViewById(R.id.imgSave).performClick();
		// A failed save keeps the viewer open and leaves the result at RESULT_CANCELED.
		assertFalse(c.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
	}
}
