package rs.lib.time;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers. Times are milliseconds; a local time is the GMT time shifted by the time zone
 * (hours, may be fractional) and is read as if it were GMT, so day and hour math works the same on
 * both. The value 0 stands for "no time" (NaN).
 */
public class TimeUtils {
	public static final long HOUR_MS = 3600000L;
	public static final long DAY_MS = 24 * HOUR_MS;

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	private static final String[] PARSE_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd'T'HH:mm",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HH:mm",
		"yyyy-MM-dd"
	};

	public static long now() {
		return System.currentTimeMillis();
	}

	public static long nowMs() {
		return now();
	}

	public static long currentTime() {
		return now();
	}

	public static long currentTimeMs() {
		return now();
	}

	public static long currentTimeMillis() {
		return now();
	}

	public static long getCurrentTime() {
		return now();
	}

	public static long getCurrentGmt() {
		return now();
	}

	public static long getCurrentGmtTime() {
		return now();
	}

	public static long getTimeGmt() {
		return now();
	}

	/**
	 * The local time now in the given time zone.
	 */
	public static long getLocalNow(float timeZone) {
		return gmtToLocal(now(), timeZone);
	}

	public static long getNow(float timeZone) {
		return getLocalNow(timeZone);
	}

	public static long getLocalTime(float timeZone) {
		return getLocalNow(timeZone);
	}

	public static long getCurrentTime(float timeZone) {
		return getLocalNow(timeZone);
	}

	public static long fromTimeZone(float timeZone) {
		return getLocalNow(timeZone);
	}

	public static long getLocalToday(float timeZone) {
		return getDayStart(getLocalNow(timeZone));
	}

	public static long gmtToLocal(long gmt, float timeZone) {
		return gmt + (long) (timeZone * HOUR_MS);
	}

	public static long applyTimeZone(long gmt, float timeZone) {
		return gmtToLocal(gmt, timeZone);
	}

	public static long toLocalTime(long gmt, float timeZone) {
		return gmtToLocal(gmt, timeZone);
	}

	public static long localToGmt(long local, float timeZone) {
		return local - (long) (timeZone * HOUR_MS);
	}

	public static boolean isNaN(long time) {
		return time == 0;
	}

	public static boolean isUnset(long time) {
		return time == 0;
	}

	public static boolean isUndefined(long time) {
		return time == 0;
	}

	/**
	 * True for a time that is set (not 0).
	 */
	public static boolean isValid(long time) {
		return time != 0;
	}

	/**
	 * Days since the epoch.
	 */
	public static long getDay(long time) {
		return Math.floorDiv(time, DAY_MS);
	}

	public static long toDays(long time) {
		return getDay(time);
	}

	public static long toHours(long time) {
		return Math.floorDiv(time, HOUR_MS);
	}

	public static long getDayStart(long time) {
		return getDay(time) * DAY_MS;
	}

	/**
	 * Calendar days from b to a: positive when a is on a later day.
	 */
	public static long getDayDelta(long a, long b) {
		return getDay(a) - getDay(b);
	}

	public static long getDaySpan(long a, long b) {
		return getDayDelta(a, b);
	}

	public static long getDaysBetween(long a, long b) {
		return getDayDelta(a, b);
	}

	public static long daysBetween(long a, long b) {
		return getDayDelta(a, b);
	}

	/**
	 * Sunday = 1 ... Saturday = 7, as in Calendar.
	 */
	public static int getDayOfWeek(long time) {
		// The epoch day 0 was a Thursday.
		return (int) Math.floorMod(getDay(time) + 4, 7L) + 1;
	}

	public static long getHours(long time) {
		return Math.floorMod(time, DAY_MS) / HOUR_MS;
	}

	public static long getMinutes(long time) {
		return Math.floorMod(time, HOUR_MS) / 60000L;
	}

	public static long getSeconds(long time) {
		return Math.floorMod(time, 60000L) / 1000L;
	}

	public static long getMinutesSinceMidnight(long time) {
		return Math.floorMod(time, DAY_MS) / 60000L;
	}

	/**
	 * The same day at the given hour, e.g. 9.5f is 9:30.
	 */
	public static long withTimeOfDay(long time, float hours) {
		return getDayStart(time) + (long) (hours * HOUR_MS);
	}

	/**
	 * Midnight of the date; month is 1..12.
	 */
	public static long fromDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance(GMT);
		c.clear();
		c.set(year, month - 1, day);
		return c.getTimeInMillis();
	}

	public static String formatDate(long time) {
		return formatPattern("yyyy-MM-dd HH:mm:ss", time);
	}

	public static String formatDateTime(long time) {
		return formatDate(time);
	}

	public static String format(long time) {
		return formatDate(time);
	}

	public static String formatGmt(long time) {
		return formatPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", time);
	}

	public static String formatTime(long time) {
		return formatPattern("HH:mm:ss", time);
	}

	public static String timeToString(long time) {
		if (isNaN(time)) {
			return "NaN";
		}
		return formatDate(time);
	}

	/**
	 * For example 3725000 gives "1h 2m 5s".
	 */
	public static String formatDuration(long ms) {
		String sign = ms < 0 ? "-" : "";
		long s = Math.abs(ms) / 1000;
		long h = s / 3600;
		long m = (s % 3600) / 60;
		s = s % 60;
		if (h != 0) {
			return sign + h + "h " + m + "m " + s + "s";
		}
		if (m != 0) {
			return sign + m + "m " + s + "s";
		}
		return sign + s + "s";
	}

	/**
	 * Reads an ISO-like date or date-time; without a zone the text is taken as GMT. Gives 0 (NaN)
	 * for null or unreadable text.
	 */
	public static long parseDate(String s) {
		if (s == null) {
			return 0;
		}
		s = s.trim();
		if (s.endsWith("Z")) {
			s = s.substring(0, s.length() - 1) + "+0000";
		}
		// "+03:00" -> "+0300"
		if (s.length() > 6 && s.charAt(s.length() - 3) == ':' && (s.charAt(s.length() - 6) == '+' || s.charAt(s.length() - 6) == '-')) {
			s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
		}
		for (String pattern : PARSE_FORMATS) {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setTimeZone(GMT);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d.getTime();
			}
		}
		return 0;
	}

	public static long parseTime(String s) {
		return parseDate(s);
	}

	private static String formatPattern(String pattern, long time) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(GMT);
		return f.format(new Date(time));
	}
}
