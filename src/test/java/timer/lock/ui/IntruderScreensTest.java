/*
 * Drives the intruder screens under Robolectric: the record list, the single-photo screen and the
 * intruder settings screen. Each test starts from two stored records whose photo files sit in the
 * app's files directory. The vault's private folder is pointed inside that directory too, so
 * copies made by the photo screen land where the test can look for them. Activities are built one
 * at a time, and the intent each one starts is read back and used to build the next, so a test
 * follows the path a user's taps would take. Dialogs are reached through the latest dialog the
 * shadows recorded, and the main looper is idled wherever a step posts its work.
 */
package timer.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import droid.files.config.AdConfig;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import velrezo.applock.TimeApplockSettingActivity;

/** Issue 9, jobs 2-4: the intruder list, one photo, and the intruder settings. */
@RunWith(RobolectricTestRunner.class)
public class IntruderScreensTest {

	Context app;
	SharedPreferences prefs;
	/**
	 * older is stored first and newer second, so a newest-first list shows newer in row 0.
	 */
	File older, newer;

	@Before
	public void setUp() throws Exception {
		// Background steps of async tasks run on the calling thread, so only the main looper has
		// to be idled before their results show.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The vault root and the folder it shows both point at the same path inside the files
		// directory; the lock test looks for its copy below it.
		AdConfig.privateDir = AdConfig.currentPath = app.getFilesDir() + "/locker1762";
		new File(AdConfig.privateDir).mkdirs();
		File selfies = new File(app.getFilesDir(), "selfieVault");
		selfies.mkdirs();
		older = photo(new File(selfies, "1.jpg"));
		newer = photo(new File(selfies, "2.jpg"));
		// Each call opens its own store instance, and a later fresh instance still sees both
		// records, so they go through what the store persists.
		new IntruderLogStore(app).addLog(older.getPath(), "2024-01-01 10:00", "Wifi");
		new IntruderLogStore(app).addLog(newer.getPath(), "2024-01-02 11:00", "Bluetooth");
	}

	static File photo(File f) throws Exception {
		// The four bytes only make the file exist; no test reads them back.
		new FileWriter(f).append("jpeg").close();
		return f;
	}

	static void idle() {
		// Runs every task already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next(Activity a) {
		// Pops the oldest started intent that has not been read yet, or null when none is left.
		return shadowOf(a).getNextStartedActivity();
	}

	static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void listOpensFromTheVaultAndTheAppLockSettingsAndShowsTheRecordsNewestFirst() {
		// With this flag set the vault opens the intruder list by itself, and opening the list
		// clears the flag again.
		prefs.edit().putBoolean("isNew", true).commit();
		TimeMainActivity vault = Robolectric.buildActivity(TimeMainActivity.class).setup().get();
		assertEquals(TimeAppIntruderActivity.class.getName(), next(vault).getComponent().getClassName());
		TimeApplockSettingActivity lockSettings = Robolectric.buildActivity(TimeApplockSettingActivity.class).setup().get();
		// Drains whatever the lock settings screen started while opening, so the next read sees
		// only the intent from the click.
		while (next(lockSettings) != null)
			;
		lockSettings.findViewById(R.id.pfCheckIntruder).performClick();
		Intent open = next(lockSettings);
		assertEquals(TimeAppIntruderActivity.class.getName(), open.getComponent().getClassName());

		TimeAppIntruderActivity list = Robolectric.buildActivity(TimeAppIntruderActivity.class, open).setup().get();
		assertFalse(prefs.getBoolean("isNew", true));
		ListView rows = (ListView) list.findViewById(R.id.intruder_list);
		// Makes the ListView lay out its rows, so getChildAt returns bound row views.
		shadowOf(rows).populateItems();
		assertEquals(2, rows.getCount());
		assertEquals("2024-01-02 11:00", text(rows.getChildAt(0), R.id.intruder_time));
		assertEquals("Bluetooth", text(rows.getChildAt(0), R.id.intruder_app));
		assertEquals("Wifi", text(rows.getChildAt(1), R.id.intruder_app));

		// Row 1 holds the older record; its time, app name, path and row index travel to the photo
		// screen as extras.
		shadowOf(rows).performItemClick(1);
		Intent photo = next(list);
		assertEquals(TimeExpandIntruderActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals("2024-01-01 10:00", photo.getStringExtra("time"));
		assertEquals("Wifi", photo.getStringExtra("appName"));
		assertEquals(older.getPath(), photo.getStringExtra("path"));
		assertEquals(1, photo.getIntExtra("pos", -1));

		list.findViewById(R.id.intruder_settings).performClick();
		assertEquals(TimeIntruderSettingActivity.class.getName(), next(list).getComponent().getClassName());
		// The back button finishes the list screen.
		list.findViewById(R.id.intruder_back).performClick();
		assertTrue(list.isFinishing());
	}

	/** Opens the list, then the photo at the given row, and presses one of its buttons. */
	TimeExpandIntruderActivity press(TimeAppIntruderActivity list, int row, int button, int dialogButton) {
		ListView rows = (ListView) list.findViewById(R.id.intruder_list);
		shadowOf(rows).performItemClick(row);
		// The photo screen is built from the intent the row click started, so it receives that
		// row's extras.
		TimeExpandIntruderActivity photo = Robolectric.buildActivity(TimeExpandIntruderActivity.class, next(list)).setup().get();
		photo.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(dialogButton).performClick();
		// Lets dismissal and any posted work finish before the dialog is checked as gone.
		idle();
		assertFalse(dialog.isShowing());
		return photo;
	}

	@Test
	public void deleteRemovesTheRecordTheFileAndTheRowAndCancelKeepsThem() {
		TimeAppIntruderActivity list = Robolectric.buildActivity(TimeAppIntruderActivity.class).setup().get();
		// Here btn_copy_selfie opens the delete prompt; no_thanks closes it and leaves record and
		// file in place.
		press(list, 0, R.id.btn_copy_selfie, R.id.no_thanks);
		assertTrue(newer.exists());
		// Confirming deletes row 0, the newer record, and closes the photo screen.
		assertTrue(press(list, 0, R.id.btn_copy_selfie, R.id.confirmLL).isFinishing());
		assertFalse(newer.exists());
		assertEquals(1, new IntruderLogStore(app).getLogs().size());
		assertEquals(older.getPath(), new IntruderLogStore(app).getLogs().get(0).path);
		// The list that opened the photo has dropped the row without being rebuilt.
		ListView rows = (ListView) list.findViewById(R.id.intruder_list);
		assertEquals(1, rows.getCount());
		assertEquals(older.getPath(), ((IntruderLogStore.IntruderLog) rows.getItemAtPosition(0)).path);
	}

	@Test
	public void lockCopiesThePhotoIntoTheVaultWhichShowsIt() {
		// The vault is opened and idled first so its list is loaded; it must later show the new
		// folder without being reopened.
		TimeMainActivity vault = Robolectric.buildActivity(TimeMainActivity.class).setup().get();
		idle();
		TimeAppIntruderActivity list = Robolectric.buildActivity(TimeAppIntruderActivity.class).setup().get();
		// Row 1 is the older photo; cancelling the prompt creates no folder.
		press(list, 1, R.id.btn_share_selfie, R.id.no_thanks);
		File folder = new File(AdConfig.privateDir, "IntruderSelfie");
		assertFalse(folder.exists());
		press(list, 1, R.id.btn_share_selfie, R.id.confirmLL);
		// Confirming copies the photo under its own file name into IntruderSelfie in the vault and
		// keeps the original.
		assertTrue(new File(folder, "1.jpg").exists());
		assertTrue(older.exists());
		// The new folder becomes the vault's first item, with its full path as title and its name
		// as packageName.
		LockItem first = (LockItem) vault.listView.getAdapter().getItem(0);
		assertEquals(folder.getAbsolutePath(), first.title);
		assertEquals("IntruderSelfie", first.packageName);
	}

	@Test
	public void settingsAreStoredAndShownAgainAndTheAlarmTestStopsOnClose() {
		// Registers the alarm sound with the media player shadow as 1000 ms long and ready without
		// delay, so the player can prepare and start.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(
				"android.resource://" + app.getPackageName() + "/" + R.raw.intruder_alarm)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		TimeIntruderSettingActivity a = Robolectric.buildActivity(TimeIntruderSettingActivity.class).setup().get();
		assertTrue(a.getSupportActionBar().isShowing());
		// Each click toggles its flag; from the default state both end up off.
		a.findViewById(R.id.selfieVideoLayout).performClick();
		a.findViewById(R.id.muteSoundLayout).performClick();
		assertFalse(prefs.getBoolean("isSelfie", true));
		assertFalse(prefs.getBoolean("isMute", true));
		a.findViewById(R.id.retryLayout).performClick();
		// Item index 2 is the third entry, stored as 3 and shown as 3 times.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals(3, prefs.getInt("tryCount", 0));
		assertEquals("3 times", text(a.getWindow().getDecorView(), R.id.retryText));

		a.findViewById(R.id.intruderSoundLayout).performClick();
		// Tapping the sound row plays the alarm and opens a dialog with a close button.
		assertTrue(a.mediaPlayer.isPlaying());
		Dialog alarm = ShadowDialog.getLatestDialog();
		alarm.findViewById(R.id.closeButton).performClick();
		idle();
		assertFalse(alarm.isShowing());
		// Closing that dialog stops the sound and drops the player, leaving the field null.
		assertNull(a.mediaPlayer);

		// A second screen reads the stored values back into its switches and label.
		TimeIntruderSettingActivity b = Robolectric.buildActivity(TimeIntruderSettingActivity.class).setup().get();
		assertFalse(((SwitchCompat) b.findViewById(R.id.selfieSwitch)).isChecked());
		assertFalse(((SwitchCompat) b.findViewById(R.id.muteSwitch)).isChecked());
		assertEquals("3 times", text(b.getWindow().getDecorView(), R.id.retryText));
		// One more click turns the stored selfie flag back on.
		b.findViewById(R.id.selfieVideoLayout).performClick();
		assertTrue(prefs.getBoolean("isSelfie", false));
	}

	@Test
	public void lastAttemptsEntryStoresTen() {
		TimeIntruderSettingActivity a = Robolectric.buildActivity(TimeIntruderSettingActivity.class).setup().get();
		a.findViewById(R.id.retryLayout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		// The last entry of the retry list is labelled 10 times, and choosing it stores 10.
		assertEquals("10 times", items.getAdapter().getItem(items.getAdapter().getCount() - 1).toString());
		shadowOf(dialog).clickOnItem(items.getAdapter().getCount() - 1);
		assertEquals(10, prefs.getInt("tryCount", 0));
		assertEquals("10 times", text(a.getWindow().getDecorView(), R.id.retryText));
	}
}
