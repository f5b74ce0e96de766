/*
 * Checks Moment's setters. Changes dispatch once per apply, not once per setter, and local time
 * converts to GMT by the zone offset in hours. The live, today, set and past flags follow the
 * chosen day.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MomentTest {
	private static final long DAY = 86400000L;
	private static final long HOUR = 3600000L;

	@Test
	public void settersDispatchOnceOnApplyAndLocalTimeFollowsTheZone() {
		Moment m = new Moment();
		int[] changes = new int[1];
		m.onChange.add(e -> changes[0]++);
		m.setTimeZone(3);
		// Day 20000 at 15:00 local; with zone 3, GMT is three hours earlier.
		long local = 20000 * DAY + 15 * HOUR;
		m.setLocalTime(local);
		assertEquals(0, changes[0]);
		m.apply();
		// A second apply with nothing pending dispatches nothing.
		m.apply();
		assertEquals(1, changes[0]);
		assertFalse(m.isLive());
		assertEquals(local - 3 * HOUR, m.getGmt());
		assertEquals(20000 * DAY, m.getLocalDayStart());

		Moment copy = new Moment();
		copy.assign(m);
		assertEquals(m.getGmt(), copy.getGmt());
		// reset makes the copy live again, within a second of the wall clock.
		copy.reset();
		assertTrue(copy.isLive());
		assertTrue(copy.isToday());
		assertEquals(System.currentTimeMillis(), copy.getGmt(), 1000);
	}

	@Test
	public void setLocalDayKeepsTheTimeOfDayAndTodayGoesLive() {
		Moment m = new Moment();
		m.setTimeZone(-5);
		// Start of today in UTC-5, floored so the value rounds down even for negative input.
		long today = Math.floorDiv(System.currentTimeMillis() - 5 * HOUR, DAY) * DAY;
		m.setLocalTime(today + 2 * DAY + 7 * HOUR);
		// Only the date is taken from the argument: its 20:00 is dropped and the 07:00 already set
		// is kept.
		m.setLocalDay(today + 5 * DAY + 20 * HOUR);
		assertEquals(today + 5 * DAY + 7 * HOUR, m.getLocalTime());
		assertFalse(m.isToday());
		// the span from today's start to the moment's day covers five days
		assertEquals(5 * DAY, m.getEndGmt() - m.getStartGmt());
		m.setLocalRealHour(6.5f);
		assertEquals(today + 5 * DAY + 6 * HOUR + HOUR / 2, m.getLocalTime());
		assertTrue(m.isSet() && !m.isPast());
		// Moving back to today makes the moment live again, no longer set, and past.
		m.setLocalDay(today + HOUR);
		assertTrue(m.isLive() && !m.isSet() && m.isPast());
	}
}
