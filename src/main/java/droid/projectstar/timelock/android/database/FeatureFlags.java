/*
 * Gives BaseFeatureFlags its seven feature names and their stored keys, each key being the name
 * with the prefix "feature.".
 */
package droid.projectstar.timelock.android.database;

import droid.framework.core.BaseFeatureFlags;

import timer.lock.ui.TimeLockApplication;

/**
 * FEATURES[i] is stored in the cache table under KEYS[i].
 */
public class FeatureFlags extends BaseFeatureFlags {
	/**
	 * Both arrays are read by index, so a new feature must be added at the same position in each.
	 */
	public static final String[] FEATURES = { "self_destruction", "spy_camera", "sound_safe", "sound_indicator", "alarm", "wallpaper", "reset_time" };
	public static final String[] KEYS = { "feature.self_destruction", "feature.spy_camera", "feature.sound_safe", "feature.sound_indicator", "feature.alarm", "feature.wallpaper", "feature.reset_time" };

	public FeatureFlags(TimeLockApplication application) {
		super(application);
	}

	@Override
	protected String[] getKeys() {
		return KEYS;
	}

	@Override
	protected String[] getFeatures() {
		return FEATURES;
	}
}
