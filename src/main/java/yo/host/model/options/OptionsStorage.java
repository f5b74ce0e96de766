/*
 * Holds one process-wide SharedPreferences handle and wraps it in typed get and set pairs, which
 * the options classes call. init must run before any other call: get() throws
 * IllegalStateException until then, and isReady lets callers check first. Each setter opens an
 * editor and uses apply(), so reads see the new value at once while the disk write runs in the
 * background.
 */
package yo.host.model.options;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The SharedPreferences the options and preferences classes keep their values in, the
 * application's default preferences (the settings screens write there too). HostApp opens it
 * when the process starts.
 */
public class OptionsStorage {
	/**
	 * Null until init; set again by each further init call.
	 */
	private static SharedPreferences ourPreferences;

	public static void init(Context context) {
		// Uses the application context so the static field does not keep an activity alive.
		ourPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static boolean isReady() {
		return ourPreferences != null;
	}

	public static SharedPreferences get() {
		if (ourPreferences == null) {
			throw new IllegalStateException("OptionsStorage is not initialized, HostApp.onCreate() opens it");
		}
		return ourPreferences;
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return get().getBoolean(key, defaultValue);
	}

	public static void setBoolean(String key, boolean value) {
		get().edit().putBoolean(key, value).apply();
	}

	public static long getLong(String key, long defaultValue) {
		return get().getLong(key, defaultValue);
	}

	public static void setLong(String key, long value) {
		get().edit().putLong(key, value).apply();
	}

	public static int getInt(String key, int defaultValue) {
		return get().getInt(key, defaultValue);
	}

	public static void setInt(String key, int value) {
		get().edit().putInt(key, value).apply();
	}

	public static float getFloat(String key, float defaultValue) {
		return get().getFloat(key, defaultValue);
	}

	public static void setFloat(String key, float value) {
		get().edit().putFloat(key, value).apply();
	}

	public static String getString(String key, String defaultValue) {
		return get().getString(key, defaultValue);
	}

	public static void setString(String key, String value) {
		get().edit().putString(key, value).apply();
	}

	/**
	 * A time stamp kept under a key, 0 when never set.
	 */
	public static class TimeEntry {
		private final String myKey;

		public TimeEntry(String key) {
			myKey = key;
		}

		/**
		 * The stored key is the given key plus "_time", so a key of "rate" reads "rate_time".
		 */
		public long getTime() {
			return getLong(myKey + "_time", 0);
		}

		public void setTime(long value) {
			setLong(myKey + "_time", value);
		}
	}
}
