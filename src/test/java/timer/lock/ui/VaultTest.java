/*
 * Drives the vault's file list and the screens it starts, under Robolectric, against a real folder
 * in the app's files directory. setUp points the vault at that folder and clears the current and
 * export paths kept in static fields. The helpers create files whose content is their own relative
 * name, open the list screen, and find rows by the name each item carries. Tests click rows,
 * long-press to select and open row menus and popups, then check files on disk, the static item
 * list, preferences, toasts and the intents started. Work posted with delays is reached by
 * advancing the main looper clock by the milliseconds it needs.
 */
package timer.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.filelist.FileListAdapter;

import com.daimajia.numberprogressbar.NumberProgressBar;

import droid.files.config.AdConfig;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

/** Issue 5: the vault list (TimeMainActivity, LoadFilesTask, FileListAdapter, TimeMoveFileActivity). */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
	Context app;
	File root;
	/**
	 * The vault screen last built by open, which the row helpers act on.
	 */
	TimeMainActivity a;

	@Before
	public void setUp() {
		// Tasks run their background step at once; their results wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		root = new File(app.getFilesDir(), "locker1762");
		AdConfig.privateDir = root.getPath();
		// These paths are static and outlive a test, so each one is cleared here.
		AdConfig.currentPath = null;
		AdConfig.restorePath = null;
		// Keeps the hint dialog from opening over every test; the hint test turns it back on.
		prefs().edit().putBoolean("showHinttNew", false).commit();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	File file(String name) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		// Each file holds its own relative name, so reading it later tells which file a path
		// points to.
		w.write(name);
		w.close();
		return f;
	}

	static void idle(int ms) {
		// Advances the main looper clock by ms and runs what falls due; idle(0) only runs what is
		// due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	TimeMainActivity open() {
		a = Robolectric.buildActivity(TimeMainActivity.class).setup().get();
		idle(0);
		return a;
	}

	List<String> names() {
		List<String> n = new ArrayList<String>();
		// TimeMainActivity.items is static and holds the shown folder's entries; packageName
		// carries each entry's display name.
		for (LockItem item : TimeMainActivity.items)
			n.add(item.packageName);
		return n;
	}

	int pos(String name) {
		return names().indexOf(name);
	}

	void tap(String name) {
		// Clicks by index into items, then gives delayed work a second to run.
		a.listView.performItemClick(null, pos(name), 0);
		idle(1000);
	}

	void longPress(String name) {
		// Calls the long-click listener directly, with a null row view.
		a.listView.getOnItemLongClickListener().onItemLongClick(a.listView, null, pos(name), 0);
	}

	/** Opens the row menu of the named item and presses one of its entries. */
	void menu(String name, int entry) {
		// Binds a fresh row view, clicks its menu button and then the chosen entry of the popup it
		// opened.
		a.adapter.getView(pos(name), null, a.listView).findViewById(R.id.menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(entry).performClick();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	String exported(String rel) {
		// Export target for a path relative to the vault: external storage, then the restore
		// folder name, then rel.
		return Environment.getExternalStorageDirectory() + "/" + app.getString(R.string.restore_folder_name) + "/" + rel;
	}

	@Test
	public void browseEntersFoldersGoesUpAndLeavesOnSecondBack() throws Exception {
		file("Pictures/p.jpg");
		new File(root, "Empty").mkdirs();
		file("n.txt");
		open();
		// Pictures, Empty and n.txt each take one row.
		assertEquals(3, a.adapter.getCount());
		// The list-app button shows only at the vault root.
		assertEquals(View.VISIBLE, a.listAppButton.getVisibility());
		// A folder row shows the folder icon.
		ImageView folder = (ImageView) a.adapter.getView(pos("Pictures"), null, a.listView).findViewById(R.id.thumbnail);
		assertEquals(R.drawable.ic_folder_grid, shadowOf(folder.getDrawable()).getCreatedFromResId());

		tap("Pictures");
		assertEquals(new File(root, "Pictures").getPath(), AdConfig.currentPath);
		assertEquals(Arrays.asList("p.jpg"), names());
		assertEquals(View.GONE, a.listAppButton.getVisibility());
		// The thumbnail takes its size from the screen width TimeMainActivity stored.
		View thumb = a.adapter.getView(0, null, a.listView).findViewById(R.id.thumbnail);
		assertTrue(AdConfig.screenWidth > 0);
		// The width is scaled from a 720-pixel design: a 1080 screen gives 1080 * 100 / 720 = 150.
		assertEquals(AdConfig.screenWidth * 100 / 720, thumb.getLayoutParams().width);

		// Back inside a folder goes up one level instead of leaving.
		a.onBackPressed();
		idle(1000);
		assertEquals(root.getPath(), AdConfig.currentPath);
		tap("Empty");
		// An empty folder shows the browse empty text.
		assertEquals(app.getString(R.string.file_browse_empty_view_text), a.emptyText.getText().toString());
		a.onBackPressed();
		idle(0);
		assertEquals(3, a.adapter.getCount());

		// At the root the first back only warns; the warning expires after two seconds.
		a.onBackPressed();
		assertEquals("back twice to exit", ShadowToast.getTextOfLatestToast());
		// 2100 ms outlasts the two-second window, so the next back only warns again and the one
		// after it finishes.
		idle(2100);
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aFolderMissingOnDiskListsAsEmpty() throws Exception {
		file("F/x.jpg");
		open();
		tap("F");
		// The shown folder goes from disk; a reload (the note viewer's result) lists it empty.
		FileUtils.deleteDirectory(new File(root, "F"));
		// 423 is the request code the note viewer is started with, as the viewer test checks.
		a.onActivityResult(423, Activity.RESULT_OK, null);
		idle(0);
		assertEquals(0, a.adapter.getCount());
		assertEquals(app.getString(R.string.file_browse_empty_view_text), a.emptyText.getText().toString());

		// The move screen on a vault folder that is not on disk offers it as an empty target.
		FileUtils.deleteDirectory(root);
		// Built without extras, the move screen opens on the vault root, which is now gone from
		// disk.
		TimeMoveFileActivity m = Robolectric.buildActivity(TimeMoveFileActivity.class).setup().get();
		idle(0);
		assertEquals(0, m.adapter.getCount());
		assertEquals("Move Here...", ((TextView) m.findViewById(R.id.list_status_text)).getText().toString());
	}

	@Test
	public void gridAndListSwitchAndAreRemembered() throws Exception {
		file("a.jpg");
		open();
		// Grid mode hides the list, is stored, and switches the adapter's static layout id.
		a.findViewById(R.id.grid_button).performClick();
		assertEquals(View.GONE, a.listView.getVisibility());
		assertTrue(prefs().getBoolean("isGrid", false));
		row();

		// A new screen starts in grid mode from the stored pref.
		open();
		assertEquals(View.VISIBLE, a.gridView.getVisibility());
		assertEquals(R.layout.file_item_grid, FileListAdapter.layoutId);
		row();
		a.findViewById(R.id.list_button).performClick();
		assertEquals(View.GONE, a.gridView.getVisibility());
		assertFalse(prefs().getBoolean("isGrid", true));
		assertEquals(R.layout.list_item, FileListAdapter.layoutId);
		row();
	}

	/** Binds a row of the current layout: it holds every view the adapter finds, typed as it casts them. */
	void row() {
		// The grid view is passed as parent in both modes; only the inflated layout differs.
		assertEquals("a.jpg", ((android.widget.TextView) a.adapter.getView(0, null, a.gridView).findViewById(R.id.alertTitle)).getText().toString());
	}

	void sortBy(int radio) {
		// Checking the radio button fires the popup's listener, which re-sorts at once with no
		// confirm step.
		a.findViewById(R.id.sortButton).performClick();
		((RadioButton) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(radio)).setChecked(true);
	}

	@Test
	public void sortOrdersReorderAndAreRemembered() throws Exception {
		new File(root, "A").mkdirs();
		new File(root, "B").mkdirs();
		file("x.txt");
		file("y.txt");
		open();
		List<String> start = names();
		// Folders come first by default; the order within each group is read as it is rather than
		// assumed.
		List<String> folders = start.subList(0, 2), files = start.subList(2, 4);
		assertTrue(folders.containsAll(Arrays.asList("A", "B")));

		sortBy(R.id.radioFilesFirst);
		// Files first keeps each group's order and swaps the groups.
		List<String> expected = new ArrayList<String>(files);
		expected.addAll(folders);
		assertEquals(expected, names());
		assertFalse(prefs().getBoolean("foldersFirst", true));

		sortBy(R.id.radioNewFirst);
		// Newest first reverses the order within each group and keeps files ahead of folders.
		expected = Arrays.asList(files.get(1), files.get(0), folders.get(1), folders.get(0));
		assertEquals(expected, names());
		assertTrue(prefs().getBoolean("isNewFirst", false));

		// A new screen lists the folder in the stored order.
		open();
		assertEquals(expected, names());
	}

	@Test
	public void typeFromExtensionOpensTheRightViewer() throws Exception {
		String note = file("n.txt").getPath(), video = file("v.mp4").getPath();
		file("a.jpg");
		file("b.PNG");
		file("c.bin");
		open();
		// The type comes from the extension; an unknown one keeps the image icon without a preview.
		List<Integer> types = new ArrayList<Integer>();
		for (String n : new String[] { "a.jpg", "b.PNG", "v.mp4", "n.txt", "c.bin" })
			types.add(TimeMainActivity.items.get(pos(n)).position);
		assertEquals(Arrays.asList(AdConfig.imageIcon, AdConfig.imageIcon, AdConfig.videoIcon, AdConfig.textIcon,
				AdConfig.imageIcon), types);
		assertFalse(TimeMainActivity.items.get(pos("c.bin")).locked);

		tap("n.txt");
		// Notes open for a result with request code 423, while images and videos are started
		// plainly.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ViewNoteActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(note, r.intent.getStringExtra("filePath"));
		assertEquals(423, r.requestCode);
		tap("a.jpg");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewImageActivity.class.getName(), i.getComponent().getClassName());
		// The image viewer gets the file name, the video player the full path.
		assertEquals("a.jpg", i.getStringExtra("name"));
		tap("v.mp4");
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoViewNEWActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(video, i.getStringExtra("videoPath"));
	}

	@Test
	public void longPressSelectsAndBackOrCancelLeaves() throws Exception {
		file("a.jpg");
		file("b.jpg");
		open();
		longPress("a.jpg");
		assertTrue(a.selectionMode);
		assertEquals(View.VISIBLE, a.toolbarActions.getVisibility());
		View row = a.adapter.getView(pos("a.jpg"), null, a.listView);
		assertTrue(((android.widget.ToggleButton) row.findViewById(R.id.checkBox)).isChecked());
		assertEquals(View.GONE, row.findViewById(R.id.menu).getVisibility());
		// After a second the select toolbar is hidden, leaving the action toolbar.
		idle(1000);
		assertEquals(View.GONE, a.toolbarSelect.getVisibility());

		// Back ends selection first and keeps the screen open.
		a.onBackPressed();
		idle(1000);
		assertFalse(a.selectionMode);
		assertFalse(TimeMainActivity.items.get(pos("a.jpg")).selected);
		assertEquals(View.GONE, a.toolbarActions.getVisibility());
		assertFalse(a.isFinishing());

		longPress("b.jpg");
		// The action bar's cancel button also ends selection and clears the mark.
		a.findViewById(R.id.donotMoveButton).performClick();
		assertFalse(a.selectionMode);
		assertFalse(TimeMainActivity.items.get(pos("b.jpg")).selected);
	}

	@Test
	public void unhideMovesSelectedOutWithProgress() throws Exception {
		file("a.jpg");
		file("Docs/d.txt");
		file("keep.jpg");
		open();
		longPress("a.jpg");
		// Clicking Docs' checkbox adds it to the selection the long press began.
		a.adapter.getView(pos("Docs"), null, a.listView).findViewById(R.id.checkBox).performClick();
		a.findViewById(R.id.unhideButton).performClick();
		ListView folders = (ListView) dialog().findViewById(R.id.folderList);
		// The first target is the export folder; the adapter item lacks the trailing slash that
		// exported adds.
		assertEquals(exported(""), folders.getAdapter().getItem(0) + "/");
		// The rows read dark on the dialog's light panel.
		TypedValue panel = new TypedValue();
		dialog().getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, panel, true);
		TextView label = (TextView) folders.getAdapter().getView(0, null, folders).findViewById(android.R.id.text1);
		// Luminance runs from 0 to 1; a white panel with black text gives 1 - 0 = 1, and more than
		// 0.5 is required.
		assertTrue(Color.luminance(panel.data) - Color.luminance(label.getCurrentTextColor()) > 0.5);
		folders.performItemClick(null, 0, 0);
		// The progress dialog is up before the task's result runs.
		assertTrue(dialog().findViewById(R.id.progressBar) instanceof NumberProgressBar);
		// Running the posted result finishes the move: folders go with their contents and the list
		// reloads.
		idle(0);
		assertTrue(new File(exported("a.jpg")).exists());
		assertTrue(new File(exported("Docs/d.txt")).exists());
		assertFalse(new File(root, "a.jpg").exists());
		assertFalse(new File(root, "Docs").exists());
		assertEquals(Arrays.asList("keep.jpg"), names());
		assertFalse(a.selectionMode);
	}

	@Test
	public void deleteConfirmedRemovesSelectedFiles() throws Exception {
		file("a.jpg");
		file("F/x.jpg");
		open();
		longPress("a.jpg");
		a.adapter.getView(pos("F"), null, a.listView).findViewById(R.id.checkBox).performClick();
		a.findViewById(R.id.deleteButton).performClick();
		// Confirming deletes the folder together with its content.
		dialog().findViewById(R.id.okButton).performClick();
		idle(0);
		assertEquals(0, root.list().length);
		assertEquals(0, a.adapter.getCount());
		// A folder emptied by deletion shows delete_empty, not the browse empty text.
		assertEquals(app.getString(R.string.delete_empty), a.emptyText.getText().toString());
	}

	@Test
	public void moveOutPastesIntoTheShownFolderAndReloads() throws Exception {
		File p = file("Pictures/p.jpg");
		open();
		tap("Pictures");
		longPress("p.jpg");
		a.findViewById(R.id.moveOutButton).performClick();
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// Move-out starts the move screen for a result with request code 9510 and the selected
		// paths as a list.
		assertEquals(9510, r.requestCode);
		assertEquals(Arrays.asList(p.getPath()), r.intent.getStringArrayListExtra("filePaths"));

		TimeMoveFileActivity m = Robolectric.buildActivity(TimeMoveFileActivity.class, r.intent).setup().get();
		idle(0);
		// The move screen lists the vault root, which holds only Pictures.
		assertEquals(1, m.adapter.getCount());
		// Each screen holds only its own controls.
		assertNull(a.findViewById(R.id.paste_button));
		assertNull(m.findViewById(R.id.sortButton));
		// Paste puts the file into the folder the move screen shows, here the root.
		m.findViewById(R.id.paste_button).performClick();
		assertTrue(new File(root, "p.jpg").exists());
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());

		// Feeding the result back reloads Pictures, now empty, and ends selection.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		idle(0);
		assertEquals(0, a.adapter.getCount());
		assertFalse(a.selectionMode);

		// A second move screen, cancelled, reports RESULT_CANCELED and closes.
		m = Robolectric.buildActivity(TimeMoveFileActivity.class, r.intent).setup().get();
		m.findViewById(R.id.cancel_paste_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(m).getResultCode());
		assertTrue(m.isFinishing());
	}

	@Test
	public void shareCopiesOpensChooserAndCleanupDeletesCopy() throws Exception {
		file("a.jpg");
		open();
		menu("a.jpg", R.id.share);
		// Taken before the share so the alarm's time can be bounded.
		long before = System.currentTimeMillis();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// Sharing copies the file to a hidden folder under the app's external data directory.
		File copy = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + app.getPackageName() + "/.noMedia/a.jpg");
		assertTrue(copy.exists());
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The cleanup alarm fires 300000 ms, five minutes, after the share; the two bounds allow
		// for time spent in between.
		assertTrue(alarm.triggerAtTime >= before + 300000 && alarm.triggerAtTime <= System.currentTimeMillis() + 300000);
		assertEquals(520, shadowOf(alarm.operation).getRequestCode());
		Intent clear = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(TimeClearCacheService.class.getName(), clear.getComponent().getClassName());
		// Runs the cleanup service's work directly on the alarm's intent.
		Robolectric.buildService(TimeClearCacheService.class, clear).create().get().onHandleIntent(clear);
		assertFalse(copy.exists());
	}

	void rename(String name, String to) {
		menu(name, R.id.rename);
		((EditText) dialog().findViewById(R.id.rename_editext)).setText(to);
		dialog().findViewById(R.id.renameConfirm).performClick();
	}

	@Test
	public void renameKeepsTheExtensionAndRefusesTakenNames() throws Exception {
		file("clip.mp4");
		file("trip.mp4");
		file("Old/x.jpg");
		open();
		menu("clip.mp4", R.id.rename);
		// The edit box shows the name without its extension.
		assertEquals("clip", ((EditText) dialog().findViewById(R.id.rename_editext)).getText().toString());

		// trip plus the kept .mp4 matches an existing file, so the rename is refused.
		rename("clip.mp4", "trip");
		assertEquals("Name already exists. try another name", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(root, "clip.mp4").exists());

		rename("clip.mp4", "holiday");
		assertTrue(new File(root, "holiday.mp4").exists());
		assertFalse(new File(root, "clip.mp4").exists());
		// The item's title holds the full path and follows the new name.
		assertEquals(new File(root, "holiday.mp4").getPath(), TimeMainActivity.items.get(pos("holiday.mp4")).title);

		// Folders rename as well and keep their contents.
		rename("Old", "New");
		assertTrue(new File(root, "New/x.jpg").exists());
		assertEquals(new File(root, "New").getPath(), TimeMainActivity.items.get(pos("New")).title);
	}

	@Test
	public void renameToANameThatCannotBeMadeKeepsTheFileAndFolder() throws Exception {
		file("clip.mp4");
		new File(root, "Trips").mkdirs();
		open();
		// A slash makes a path into a folder that does not exist, so the rename on disk fails.
		rename("clip.mp4", "Trip 12/05");
		assertTrue(new File(root, "clip.mp4").exists());
		// After a failed rename the item still holds its old path.
		assertEquals(new File(root, "clip.mp4").getPath(), TimeMainActivity.items.get(pos("clip.mp4")).title);
		rename("Trips", "Trips 12/05");
		assertTrue(new File(root, "Trips").isDirectory());
		assertEquals(new File(root, "Trips").getPath(), TimeMainActivity.items.get(pos("Trips")).title);
	}

	@Test
	public void renameANameWithoutExtensionOrAlsoFoundInThePath() throws Exception {
		file("README");
		new File(root, "files").mkdirs();
		open();
		menu("README", R.id.rename);
		// Without an extension the whole name is shown and kept.
		assertEquals("README", ((EditText) dialog().findViewById(R.id.rename_editext)).getText().toString());
		rename("README", "NOTES");
		assertTrue(new File(root, "NOTES").exists());
		assertEquals(new File(root, "NOTES").getPath(), TimeMainActivity.items.get(pos("NOTES")).title);
		// The vault itself lies under a "files" folder.
		rename("files", "Docs");
		// Only the last path segment changes, not the earlier files segment with the same name.
		assertEquals(new File(root, "Docs").getPath(), TimeMainActivity.items.get(pos("Docs")).title);
	}

	@Test
	public void moveToAndExportFromTheRowMenu() throws Exception {
		file("a.jpg");
		file("F/x.jpg");
		open();
		menu("a.jpg", R.id.moveTo);
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(9510, r.requestCode);
		// The row menu passes a single path in filePath, where move-out passes a list in
		// filePaths.
		assertEquals(new File(root, "a.jpg").getPath(), r.intent.getStringExtra("filePath"));
		TimeMoveFileActivity m = Robolectric.buildActivity(TimeMoveFileActivity.class, r.intent).setup().get();
		idle(0);
		// Clicking row 0, folder F, enters it before paste.
		m.listView.performItemClick(null, 0, 0);
		idle(0);
		m.findViewById(R.id.paste_button).performClick();
		assertTrue(new File(root, "F/a.jpg").exists());
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		idle(0);
		// Once the result reloads the root, only F is left.
		assertEquals(Arrays.asList("F"), names());

		// Export keeps the path below the vault, re-rooted at the export folder.
		menu("F", R.id.export);
		// Confirming export moves F out of the vault with its contents.
		dialog().findViewById(R.id.confirmLL).performClick();
		idle(0);
		assertTrue(new File(exported("F/a.jpg")).exists());
		assertTrue(new File(exported("F/x.jpg")).exists());
		assertFalse(new File(root, "F").exists());
		assertEquals(0, a.adapter.getCount());
	}

	@Test
	public void moveNeverReplacesAFileOfTheSameNameInTheTarget() throws Exception {
		File there = file("F/a.jpg"), b = file("F/b.jpg");
		file("a.jpg");
		file("b.jpg");
		open();
		menu("a.jpg", R.id.moveTo);
		TimeMoveFileActivity m = Robolectric.buildActivity(TimeMoveFileActivity.class,
				shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		idle(0);
		m.listView.performItemClick(null, 0, 0);
		idle(0);
		m.findViewById(R.id.paste_button).performClick();
		// The target still holds its own content, so it was not replaced; the source stays and the
		// move screen stays open.
		assertEquals("F/a.jpg", new String(Files.readAllBytes(there.toPath())));
		assertTrue(new File(root, "a.jpg").exists());
		assertFalse(m.isFinishing());

		// Several selected: the one whose name is taken stays where it was.
		longPress("b.jpg");
		a.findViewById(R.id.moveOutButton).performClick();
		m = Robolectric.buildActivity(TimeMoveFileActivity.class, shadowOf(a).getNextStartedActivityForResult().intent)
				.setup().get();
		idle(0);
		m.listView.performItemClick(null, 0, 0);
		idle(0);
		m.findViewById(R.id.paste_button).performClick();
		// The same holds on the move-out path with a path list.
		assertEquals("F/b.jpg", new String(Files.readAllBytes(b.toPath())));
		assertTrue(new File(root, "b.jpg").exists());
	}

	@Test
	public void changeLocationExportsIntoThePickedFolder() throws Exception {
		// The picker offers the export folder in use (Robolectric has no second volume).
		AdConfig.restorePath = Environment.getExternalStorageDirectory() + "/Chosen";
		file("a.jpg");
		open();
		menu("a.jpg", R.id.changeLocation);
		ListView folders = (ListView) dialog().findViewById(R.id.folderList);
		// One folder is offered: the one in restorePath.
		assertEquals(1, folders.getAdapter().getCount());
		folders.performItemClick(null, 0, 0);
		idle(0);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Chosen/a.jpg").exists());
		assertFalse(new File(root, "a.jpg").exists());
		assertEquals(0, a.adapter.getCount());
		// After the export the default folder is in force again.
		assertEquals(exported(""), AdConfig.restorePath + "/");
	}

	@Test
	public void backgroundClosesInCallOtherAppOrScreenOff() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// Screen on, this app in front and no call: leaving keeps the vault open.
		shadowOf(pm).setIsScreenOn(true);
		front(app.getPackageName());
		assertFalse(leave().isFinishing());

		// An active call closes it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(leave().isFinishing());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);

		// Another app in front closes it.
		front("com.example.other");
		assertTrue(leave().isFinishing());

		front(app.getPackageName());
		// Screen off closes it and starts TimeFirstActivity with FLAG_ACTIVITY_CLEAR_TOP.
		shadowOf(pm).setIsScreenOn(false);
		TimeMainActivity left = leave();
		assertTrue(left.isFinishing());
		Intent clock = shadowOf(left).getNextStartedActivity();
		assertEquals(TimeFirstActivity.class.getName(), clock.getComponent().getClassName());
		assertTrue((clock.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	void front(String pkg) {
		// Reports a single foreground process for the given package.
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[] { pkg });
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(p));
	}

	/** Sends a fresh vault screen to the background and waits for its one-second check. */
	TimeMainActivity leave() throws Exception {
		ActivityController<TimeMainActivity> c = Robolectric.buildActivity(TimeMainActivity.class).setup();
		// Pause and stop send the screen to the background, which starts its check.
		c.pause().stop();
		// Real time, not looper time: 1300 ms covers the one-second check with 300 ms to spare.
		Thread.sleep(1300);
		return c.get();
	}

	@Test
	public void faceDownDoesTheChosenAction() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(s);
		// Makes the other package resolvable through a launcher intent, so the app choice can
		// start it.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other");
		android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
		ri.activityInfo = new android.content.pm.ActivityInfo();
		ri.activityInfo.packageName = "com.example.other";
		ri.activityInfo.name = "com.example.other.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, ri);
		prefs().edit().putBoolean("faceDown", true).putString("Package_Name", "com.example.other")
				.putString("URL_Name", "http://example.org/").commit();

		Intent[] started = new Intent[3];
		for (int pos = 0; pos < 3; pos++) {
			// selectedPos 0, 1 and 2 mean home, app and web page, as the asserts below check.
			prefs().edit().putInt("selectedPos", pos).commit();
			open();
			// Each pass opens a fresh vault and sends it the face-down reading.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
					.setTimestamp(0).setValues(new float[] { 0f, 0f, -9.5f }).build());
			// Read from the application shadow, which records starts from any activity.
			started[pos] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertTrue(started[0].hasCategory(Intent.CATEGORY_HOME));
		assertEquals("com.example.other", started[1].getComponent().getPackageName());
		assertEquals(Intent.ACTION_VIEW, started[2].getAction());
		assertEquals("http://example.org/", started[2].getDataString());
	}

	@Test
	public void hintWelcomeAndRatePrompts() throws Exception {
		// rateCount 5 makes the next import the sixth.
		prefs().edit().putBoolean("showHinttNew", true).putInt("rateCount", 5).commit();
		open();
		// The hint appears after a delay of no more than a second.
		idle(1000);
		Dialog hint = dialog();
		assertTrue(hint.isShowing());
		// Ticking never-again before OK sets forgetHintNew as well as clearing showHinttNew.
		hint.findViewById(R.id.toggle_never_hint_again_label).performClick();
		hint.findViewById(R.id.ok).performClick();
		assertFalse(prefs().getBoolean("showHinttNew", true));
		assertTrue(prefs().getBoolean("forgetHintNew", false));

		a.findViewById(R.id.helpBtn).performClick();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.welcome_message), shadowOf(welcome).getMessage().toString());
		// The welcome's neutral button leaves addCount at 2.
		welcome.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(0);
		assertEquals(2, prefs().getInt("addCount", 0));

		// After an import: the rate prompt at once (sixth import), the welcome two seconds later.
		prefs().edit().putInt("addCount", 0).commit();
		a.findViewById(R.id.importButton).performClick();
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TimeImportActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(98794, r.requestCode);
		// Delivering RESULT_OK for request 98794 is what counts the import.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
		assertEquals(6, prefs().getInt("rateCount", 0));
		idle(2000);
		assertEquals(app.getString(R.string.welcome_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
