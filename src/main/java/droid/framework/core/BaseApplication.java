/*
 * Runs each optional setup in onCreate behind its own abstract switch. These are the image loader
 * with the subclass's downloader, the feature flags object, a fresh empty cache table passed to
 * setCacheTable, and a SoundPool with one loaded sample per resource id. Feature flags read and
 * write through getCacheTable, so they take effect only when that table is non-null, which
 * onCreate provides when isCacheEnabled is true. hasFeature returns false, and setFeature and
 * playSound do nothing, when their part was not set up.
 */
package droid.framework.core;

import android.app.Application;
import android.media.AudioManager;
import android.media.SoundPool;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Sets up what the subclass enables: the image loader with its downloader, the feature flags
 * on the cache table, and the sound pool loaded with getSoundResIds().
 */
public abstract class BaseApplication extends Application {
	private BaseFeatureFlags featureFlags;
	private SoundPool soundPool;
	private int[] soundIds;

	public abstract boolean isInitialized();

	protected abstract boolean isImageLoaderEnabled();

	protected abstract boolean isFeatureFlagsEnabled();

	protected abstract BaseImageDownloader createDiskCache();

	protected abstract boolean isCacheEnabled();

	public abstract boolean isSoundEnabled();

	public abstract int[] getSoundResIds();

	protected abstract boolean isLocaleEnabled();

	protected abstract BaseFeatureFlags createFeatureFlags();

	protected abstract Hashtable getCacheTable();

	protected abstract void setCacheTable(Hashtable cacheTable);

	public abstract Locale getLocale(int languageId);

	@Override
	public void onCreate() {
		super.onCreate();
		if (isImageLoaderEnabled()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).imageDownloader(createDiskCache()).build());
		}
		if (isFeatureFlagsEnabled()) {
			featureFlags = createFeatureFlags();
		}
		if (isCacheEnabled()) {
			setCacheTable(new Hashtable());
		}
		if (isSoundEnabled()) {
			int[] resIds = getSoundResIds();
			// maxStreams equals the number of sounds, so all of them can play at the same time.
			soundPool = new SoundPool(resIds.length, AudioManager.STREAM_MUSIC, 0);
			soundIds = new int[resIds.length];
			for (int i = 0; i < resIds.length; i++) {
				// soundIds[i] is the pool id for getSoundResIds()[i], which is how playSound maps
				// an index to a sample.
				soundIds[i] = soundPool.load(this, resIds[i], 1);
			}
		}
	}

	public boolean hasFeature(String feature) {
		return featureFlags != null && featureFlags.hasFeature(feature);
	}

	public void setFeature(String key, Boolean value) {
		if (featureFlags != null) {
			featureFlags.setFeature(key, value);
		}
	}

	/**
	 * Plays the sound at the index in getSoundResIds(); nothing when sounds are off.
	 */
	public void playSound(int index) {
		// soundIds is set together with soundPool, so once the pool exists the bounds check can
		// use it. Negative or too-large indices play nothing.
		if (soundPool != null && index >= 0 && index < soundIds.length) {
			// Full volume on both channels, priority 1, no loop, normal speed.
			soundPool.play(soundIds[index], 1.0F, 1.0F, 1, 0, 1.0F);
		}
	}
}
