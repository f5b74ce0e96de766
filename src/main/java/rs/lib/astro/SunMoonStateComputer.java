package rs.lib.astro;

import rs.lib.geo.EarthPosition;

/**
 * Computes the Sun and Moon positions for a place at the time set last (GMT ms). The returned
 * state is reused by the next computation.
 */
public class SunMoonStateComputer {
	private long myTime = System.currentTimeMillis();
	private final SunMoonState myState = new SunMoonState();

	public void setTime(long gmt) {
		myTime = gmt;
	}

	public SunMoonState computeState(EarthPosition position) {
		Astronomy.sunPosition(myTime, position, myState.sunPosition);
		Astronomy.moonPosition(myTime, position, myState.moonPosition);
		myState.altitude = myState.sunPosition.elevation;
		return myState;
	}

	public SunMoonState getSunMoonState(EarthPosition position) {
		return computeState(position);
	}
}
