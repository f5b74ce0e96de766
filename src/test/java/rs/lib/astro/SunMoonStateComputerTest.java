/*
 * Checks sun and moon positions against sky geometry worked out by hand. Times are ISO instants
 * turned into epoch milliseconds, and each result is compared within a tolerance in degrees.
 */
package rs.lib.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.Test;

import rs.lib.geo.EarthPosition;

public class SunMoonStateComputerTest {
	private static final EarthPosition MOSCOW = new EarthPosition(55.75, 37.62);

	private static long gmt(String iso) {
		return Instant.parse(iso).toEpochMilli();
	}

	@Test
	public void dayAndNightAtAKnownPlace() {
		SunMoonStateComputer c = new SunMoonStateComputer();
		// Moscow at 37.62 degrees east is about 2.5 hours ahead of Greenwich, so 09:30 GMT is
		// close to local solar noon (12:00 minus 2:30).
		c.setTime(gmt("2024-06-21T09:30:00Z"));
		// summer solstice noon: 90 - 55.75 + 23.44
		assertEquals(57.7, c.computeState(MOSCOW).altitude, 1.0);
		c.setTime(gmt("2024-12-21T21:00:00Z"));
		// 21:00 GMT is near solar midnight in Moscow, when the sun sits near 55.75 - 23.44 - 90 =
		// -57.7 degrees, well below -30.
		assertTrue(c.getSunMoonState(MOSCOW).altitude < -30);

		DayNightCalculator d = new DayNightCalculator();
		d.setTime(gmt("2024-03-20T12:07:00Z"));
		// At the equator on the equinox the noon sun passes close to the zenith, and the check
		// allows 1.5 degrees.
		assertEquals(90, d.getSunPosition(new EarthPosition(0, 0)).elevation, 1.5);
	}

	@Test
	public void fullMoonIsUpAtMidnight() {
		SunMoonStateComputer c = new SunMoonStateComputer();
		// full moon of 2024-06-22 01:08 GMT, seen from the Greenwich meridian
		c.setTime(gmt("2024-06-22T00:00:00Z"));
		SunMoonState s = c.computeState(new EarthPosition(40, 0));
		assertTrue(s.sunPosition.elevation < -15);
		assertTrue(s.moonPosition.elevation > 15);
		// The full moon stands opposite the sun, so near midnight it crosses the southern
		// meridian, at an azimuth near 180.
		assertEquals(180, s.moonPosition.azimuth, 15);
	}
}
