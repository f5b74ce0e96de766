/*
 * Checks that TimeUtils parses server dates into GMT milliseconds, whether they carry Z, an offset
 * or no zone. Text that is not a date, or null, gives the unset value. The local-day helpers shift
 * by a zone offset in hours.
 */
package rs.lib.time;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimeUtilsTest {

	@Test
	public void parsesServerDatesWithAndWithoutZones() {
		long t = TimeUtils.fromDate(2020, 7, 4) + 13 * TimeUtils.HOUR_MS + 5 * 60000L;
		assertEquals(t, TimeUtils.parseDate("2020-07-04T13:05:00Z"));
		// 16:05 at +03:00 is the same instant as 13:05Z.
		assertEquals(t, TimeUtils.parseDate("2020-07-04T16:05:00+03:00"));
		assertEquals(t, TimeUtils.parseTime("2020-07-04 13:05"));
		assertEquals(TimeUtils.fromDate(2020, 7, 4), TimeUtils.parseDate("2020-07-04"));
		// Text that is not a date gives the unset value rather than an exception.
		assertTrue(TimeUtils.isUnset(TimeUtils.parseDate("next tuesday")));
		assertTrue(TimeUtils.isUnset(TimeUtils.parseDate(null)));
		assertEquals("2020-07-04 13:05:00", TimeUtils.formatDate(t));
	}

	@Test
	public void localDaysFollowTheTimeZone() {
		// 2020-07-04 (a Saturday) 22:30 GMT is already Sunday in UTC+3
		long gmt = TimeUtils.fromDate(2020, 7, 4) + 22 * TimeUtils.HOUR_MS + 30 * 60000L;
		long local = TimeUtils.gmtToLocal(gmt, 3);
		// Day of week counts Sunday as 1 and Saturday as 7.
		assertEquals(7, TimeUtils.getDayOfWeek(gmt));
		assertEquals(1, TimeUtils.getDayOfWeek(local));
		assertEquals(1, TimeUtils.getHours(local));
		assertEquals(30, TimeUtils.getMinutes(local));
		// local is 01:30 on the next day, one day after gmt; the same span taken the other way
		// round is -1.
		assertEquals(1, TimeUtils.getDayDelta(local, gmt));
		assertEquals(-1, TimeUtils.getDaySpan(gmt, local));
		assertEquals(gmt, TimeUtils.localToGmt(local, 3));
		// withTimeOfDay keeps local's date, 5 July, and sets the time to 09:00.
		assertEquals(TimeUtils.fromDate(2020, 7, 5) + 9 * TimeUtils.HOUR_MS, TimeUtils.withTimeOfDay(local, 9));
		// fractional zones, e.g. India
		assertEquals(gmt + 330 * 60000L, TimeUtils.gmtToLocal(gmt, 5.5f));
	}
}
