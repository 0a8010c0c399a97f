package droid.framework.core;

import java.util.Hashtable;

/**
 * Feature flags kept as Booleans in the application's cache table. A feature is looked up under
 * the key at the same index in getKeys().
 */
public abstract class BaseFeatureFlags {
	private final BaseApplication application;

	protected BaseFeatureFlags(BaseApplication application) {
		this.application = application;
	}

	protected abstract String[] getKeys();

	protected abstract String[] getFeatures();

	public boolean hasFeature(String feature) {
		String[] features = getFeatures();
		for (int i = 0; i < features.length; i++) {
			if (features[i].equals(feature)) {
				Hashtable table = application.getCacheTable();
				return table != null && Boolean.TRUE.equals(table.get(getKeys()[i]));
			}
		}
		return false;
	}

	public void setFeature(String key, Boolean value) {
		Hashtable table = application.getCacheTable();
		if (table != null) {
			table.put(key, value);
		}
	}
}
