package rs.lib.time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendars for local times: the app keeps local times as GMT-based ms, so the calendar works in
 * GMT and is set to the current time.
 */
public class CalendarFactory {
	public static Calendar create() {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.US);
		c.setTimeInMillis(System.currentTimeMillis());
		return c;
	}
}
