/*
 * Builds a TimeProvider from the device's 12 or 24 hour setting and the default locale, and writes
 * ages and durations as short English text.
 */
package rs.lib.time;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Locale;

public class TimeProviderFactory {

	public static TimeProvider create(Context context) {
		return new TimeProvider(DateFormat.is24HourFormat(context), Locale.getDefault());
	}

	/**
	 * How long ago, from seconds: "30 sec", "5 min", "3 h", "2 d".
	 */
	public static String formatAge(long seconds) {
		if (seconds < 60) {
			return seconds + " sec";
		}
		long minutes = seconds / 60;
		if (minutes < 60) {
			return minutes + " min";
		}
		// Each step truncates: 7199 sec gives 119 min, then 1 h.
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + " h";
		}
		return hours / 24 + " d";
	}

	/**
	 * From minutes: "12 h 5 min".
	 */
	public static String formatDuration(float minutes) {
		// Rounds first, so 90.6 gives 91, shown as "1 h 31 min".
		int total = Math.round(minutes);
		int h = total / 60;
		int m = total % 60;
		if (h == 0) {
			return m + " min";
		}
		return h + " h " + m + " min";
	}
}
