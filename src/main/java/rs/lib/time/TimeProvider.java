package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats clock times in the user's 12 or 24 hour style. Times are local times (see TimeUtils).
 */
public class TimeProvider {
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	private final boolean myIs24Hour;
	private final Locale myLocale;
	private long myTimeMillis = 0;

	public TimeProvider(boolean is24Hour, Locale locale) {
		myIs24Hour = is24Hour;
		myLocale = locale;
	}

	public boolean is24Hour() {
		return myIs24Hour;
	}

	/**
	 * The time this provider reports as now; 0 means the clock.
	 */
	public void setTimeMillis(long value) {
		myTimeMillis = value;
	}

	public long getTimeMillis() {
		return myTimeMillis != 0 ? myTimeMillis : TimeUtils.now();
	}

	/**
	 * "13:05" or "1:05 pm".
	 */
	public String format(long time) {
		return formatTime(time, false, true);
	}

	public String formatTime(long time, boolean withSeconds, boolean withAmPm) {
		String pattern;
		if (myIs24Hour) {
			pattern = withSeconds ? "HH:mm:ss" : "HH:mm";
		} else {
			pattern = withSeconds ? "h:mm:ss" : "h:mm";
			if (withAmPm) {
				pattern += " a";
			}
		}
		SimpleDateFormat f = new SimpleDateFormat(pattern, myLocale);
		f.setTimeZone(GMT);
		String s = f.format(new Date(time));
		return myIs24Hour ? s : s.toLowerCase(myLocale);
	}
}
