/*
 * Application subclass that turns on the base application's image loader, feature flags, cache,
 * sound and locale hooks, and supplies their concrete objects. It holds a static current hour and
 * minute with a derived hash, plus saved hour, minute and hash fields that saveTime and
 * setSavedTime fill and resetTime clears. cleanAll wipes folders, shares, notes and voice memos
 * along with their files. clearTempFiles deletes the files held in an element cache. Boolean
 * settings are read from the "setting" preferences file.
 */
package timer.lock.ui;

import android.util.Log;

import droid.framework.core.BaseApplication;
import droid.framework.core.BaseFeatureFlags;
import droid.framework.core.Digest;
import droid.projectstar.timelock.android.database.ContentsDao;
import droid.projectstar.timelock.android.database.DiskCache;
import droid.projectstar.timelock.android.database.FeatureFlags;
import droid.projectstar.timelock.android.database.FolderDao;
import droid.projectstar.timelock.android.database.FolderList;
import droid.projectstar.timelock.android.database.MediaItem;
import droid.projectstar.timelock.android.database.NoteDao;
import droid.projectstar.timelock.android.database.VoiceMemo;
import droid.projectstar.timelock.android.database.VoiceMemoDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class TimeLockApplication extends BaseApplication {

	/**
	 * The hash is recomputed only when the hour or minute changes. The -2 start values ensure the
	 * first call always computes it, even resetTime's (-1, -1).
	 */
	public static void setCurrentTime(int hour, int minute) {
		if (currentHour != hour || currentMinute != minute) {
			currentHour = hour;
			currentMinute = minute;
			timeHash = computeTimeHash(hour, minute);
		}
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	protected boolean isImageLoaderEnabled() {
		return true;
	}

	@Override
	protected boolean isFeatureFlagsEnabled() {
		return true;
	}

	@Override
	protected com.nostra13.universalimageloader.core.download.BaseImageDownloader createDiskCache() {
		return new DiskCache(getApplicationContext());
	}

	@Override
	protected boolean isCacheEnabled() {
		return true;
	}

	@Override
	public boolean isSoundEnabled() {
		return true;
	}

	@Override
	public int[] getSoundResIds() {
		return soundResIds;
	}

	@Override
	protected boolean isLocaleEnabled() {
		return true;
	}

	@Override
	protected BaseFeatureFlags createFeatureFlags() {
		return new FeatureFlags(this);
	}

	/**
	 * Entries reached through the element cache whose file clearTempFiles deletes before nulling
	 * the path.
	 */
	public interface TempFile {
		void setPath(String path);

		String getPath();
	}

	@Override
	protected Hashtable getCacheTable() {
		return cacheTable;
	}

	@Override
	protected void setCacheTable(Hashtable cacheTable) {

		// Each newly assigned table gets the defaults applied right away.
		this.cacheTable = cacheTable;
		initDefaults();

	}

	// Turns on the feature keys 1, 0 and 6 by default
	protected void initDefaults() {
		setFeature(FeatureFlags.KEYS[1], Boolean.valueOf(true));
		setFeature(FeatureFlags.KEYS[0], Boolean.valueOf(true));
		setFeature(FeatureFlags.KEYS[6], Boolean.valueOf(true));
	}

	/**
	 * Example: (9, 3) formats to "09:03"; (-1, -1) formats to "-1:-1". The text is hashed twice
	 * and cut to 32 characters. If Digest throws, or the result is shorter than 32, the method
	 * returns null.
	 */
	public static String computeTimeHash(int hour, int minute) {
		String result = null;
		try {
			result = Digest.hash(Digest.hash(String.format("%02d:%02d", hour,
					minute))).substring(0, 32);
		} catch (Exception e) {
			// Ignore
		}
		return result;
	}

	public static int currentHour = -2;
	private static int currentMinute = -2;
	private static String timeHash;
	int savedHour, savedMinute;
	String savedHash;
	private final int[] soundResIds = { R.raw.sound_button_1, R.raw.sound_lock,
			R.raw.sound_hit, R.raw.sound_drop, R.raw.sound_door,
			R.raw.sound_unlock };

	/**
	 * Set in onCreate.
	 */
	static TimeLockApplication instance;
	private boolean initialized = true;
	/**
	 * Created lazily by getElementCache; cleanAll and clearTempFiles drop it.
	 */
	private Hashtable elementCache;

	private Hashtable getElementCache() {
		if (elementCache == null) {
			elementCache = new Hashtable();
		}
		return elementCache;
	}

	@Override
	public Locale getLocale(int languageId) {
		Locale locale = null;
		switch (languageId) {
		case 1:
			locale = Locale.ENGLISH;
			break;
		case 2:
			locale = new Locale("es");
			break;
		case 3:
			locale = Locale.FRENCH;
			break;
		case 4:
			locale = Locale.GERMAN;
			break;
		case 5:
			locale = new Locale("pt", "BR");
			break;
		case 6:
			locale = Locale.ITALIAN;
			break;
		case 7:
			locale = Locale.SIMPLIFIED_CHINESE;
			break;
		default:
			break;
		}
		return locale;
	}

	/**
	 * Stores the saved time and also updates the static current time and hash.
	 */
	public void setSavedTime(int hour, int minute, String hash) {
		this.savedHour = hour;
		this.savedMinute = minute;
		this.savedHash = hash;
		setCurrentTime(hour, minute);
	}

	public void cleanAll(ContentsDao shareDao,
			FolderDao folderDao,
			NoteDao noteDao,
			VoiceMemoDao voiceMemoDao) {

		// Each store is wiped in its own try, so a failure in one does not stop the rest.
		elementCache = null;
		try {
			folderDao.deleteAll();
		} catch (Exception ex) {
			// Ignore
		}
		try {
			// The list is read before deleteAll so that the items' file paths are still available
			// for deleting their files.
			ArrayList shares = shareDao.listPage(0, Integer.MAX_VALUE);
			int deleted = shareDao.deleteAll();
			// A count mismatch is only logged; file deletion goes ahead for every listed item.
			if (deleted != shares.size()) {
				Log.e("meobuerror",
						"TimeLockApplication.cleanAll(TimeLockContentsDataSource)#Cleaned not clear! "
								+ deleted
								+ "/"
								+ shares.size());
			}

			for (int index = 0; index < shares.size(); index++) {
				MediaItem media = (MediaItem) shares.get(index);
				try {
					// The stored, original and thumbnail files are each deleted independently, so
					// one failure does not skip the others.
					new File(media.getStoredPath()).delete();
				} catch (Exception ex) {
				}
				try {
					new File(media.getPath()).delete();
				} catch (Exception ex) {
				}
				try {
					new File(media.getThumbnailPath()).delete();
				} catch (Exception ex) {
				}
			}
		} catch (Exception e) {
		}
		try {
			noteDao.deleteAll();
		} catch (Exception ex) {
			// Ignore
		}
		try {
			ArrayList voiceMemos = voiceMemoDao.listPage(0, Integer.MAX_VALUE);
			int deleted = voiceMemoDao.deleteAll();
			if (deleted != voiceMemos.size()) {
				Log.e("meobuerror",
						"TimeLockApplication.cleanAll(TimeLockVoicesDataSource)#Cleaned not clear! "
								+ deleted
								+ "/"
								+ voiceMemos.size());
			}

			for (int index = 0; index < voiceMemos.size(); index++) {
				VoiceMemo vo = (VoiceMemo) voiceMemos.get(index);
				try {
					new File(vo.getPath()).delete();
				} catch (Exception ex) {
				}
				try {
					// The title is used as a file path as it stands.
					new File(vo.getTitle()).delete();
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
			// Ignore
		}
	}

	boolean isActive = false;

	public void saveTime(int hour, int minute) {

		// Builds the key with AlarmDialActivity, persists it, then keeps it in memory as the saved
		// hash.
		String saveText = AlarmDialActivity.buildHashKey(hour, minute);

		AlarmDialActivity.savePasscode(this, saveText);
		setSavedTime(hour, minute, saveText);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The viewers tag their page images themselves, so Glide keeps its own tag under an id.
		// Glide accepts it once per process: an application created again in the same process
		// finds it already set.
		try {
			com.bumptech.glide.request.target.ViewTarget.setTagId(R.id.glide_tag);
		} catch (IllegalArgumentException alreadySet) {
		}
	}

	public boolean isSoundSafeEnabled() {
		// Sound safe and sound indicator default to on.
		return getSharedPreferences("setting", MODE_PRIVATE).getBoolean(
				"sound_safe_activate", true);
	}

	/**
	 * Defaults to off, like self-destruction below.
	 */
	public boolean isSpyCameraActivated() {
		return getSharedPreferences("setting", MODE_PRIVATE).getBoolean(
				"spy_camera_activated", false);
	}

	public boolean isSoundIndicatorEnabled() {
		return getSharedPreferences("setting", MODE_PRIVATE).getBoolean(
				"sound_indicator_activate", true);
	}

	public boolean isSelfDestructionEnabled() {
		return getSharedPreferences("setting", MODE_PRIVATE).getBoolean(
				"self_destruction_activate", false);
	}

	public void resetTime() {
		// -1 marks that no time is saved.
		savedMinute = savedHour = -1;
		this.savedHash = null;
		setCurrentTime(-1, -1);
	}

	public void clearTempFiles() {

		// With no element cache, getElementCache returns a new empty table, so the loop does
		// nothing.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
		Enumeration e = this.getElementCache().elements();
		while (e.hasMoreElements()) {
			FolderList item = (FolderList) e.nextElement();
			// Every value in the cache is cast to FolderList, and its folders list to TempFile.
			ArrayList<TempFile> shares = (ArrayList<TempFile>) item.getFolders();
			for (TempFile temp : shares) {
				if (temp.getPath() != null) {
					new File(temp.getPath()).delete();
					temp.setPath(null);
				}
			}
		}
		this.elementCache = null;
	}

	Hashtable cacheTable;
}
