package rs.lib.time;

import java.util.Calendar;

public class Calendars {
	/**
	 * A GMT calendar at the current time, see {@link CalendarFactory}.
	 */
	public static Calendar create() {
		return CalendarFactory.create();
	}
}
