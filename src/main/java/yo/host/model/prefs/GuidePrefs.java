package yo.host.model.prefs;

import yo.host.model.options.OptionsStorage;

/**
 * Guide scheduling: a value under each key and the repeat period kept beside it.
 */
public class GuidePrefs {
	public static final String KEY_NEXT_SHOW = "photo_landscape_guide_next_show";
	public static final long DEFAULT_PERIOD_MS = 24 * 60 * 60 * 1000L;

	public static long getLong(String key) {
		return OptionsStorage.getLong(key, 0);
	}

	public static void setLong(String key, long value) {
		OptionsStorage.setLong(key, value);
	}

	public static long getPeriod(String key) {
		return OptionsStorage.getLong(key + "_period", DEFAULT_PERIOD_MS);
	}

	public static void setPeriod(String key, long value) {
		OptionsStorage.setLong(key + "_period", value);
	}
}
