package yo.host.config.local;

import yo.host.model.options.OptionsStorage;

/**
 * Parts of the main screen that can be switched off (header, forecastPanel, timeBar) and the
 * split layout.
 */
public class FeatureFlags {
	public static boolean isFeatureEnabled(String name) {
		return OptionsStorage.getBoolean("feature_" + name, true);
	}

	public static boolean isSplitLayout() {
		return OptionsStorage.getBoolean("split_layout", false);
	}
}
