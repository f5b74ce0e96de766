package rs.lib.astro;

import rs.lib.geo.EarthPosition;

/**
 * The Sun's position over a place at the time set last (GMT ms); below the horizon is night.
 */
public class DayNightCalculator {
	private long myTime = System.currentTimeMillis();
	private final SkyPosition mySunPosition = new SkyPosition();

	public void setTime(long gmt) {
		myTime = gmt;
	}

	public SkyPosition getSunPosition(EarthPosition position) {
		Astronomy.sunPosition(myTime, position, mySunPosition);
		return mySunPosition;
	}
}
