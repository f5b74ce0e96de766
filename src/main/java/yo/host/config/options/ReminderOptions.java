package yo.host.config.options;

import yo.host.model.options.OptionsStorage;

/**
 * Reminders the user may postpone: the time of the next one under its key, and the delay that
 * grows with each skip.
 */
public class ReminderOptions {
	public static final String KEY_REMIND = "sale_remind";
	public static final long DEFAULT_DELAY_MS = 24 * 60 * 60 * 1000L;

	public static long getLong(String key) {
		return OptionsStorage.getLong(key, 0);
	}

	public static void setLong(String key, long value) {
		OptionsStorage.setLong(key, value);
	}

	public static long getDelay(String key) {
		return OptionsStorage.getLong(key + "_delay", DEFAULT_DELAY_MS);
	}

	public static void setDelay(String key, long value) {
		OptionsStorage.setLong(key + "_delay", value);
	}
}
