package rs.lib.astro;

import rs.lib.geo.EarthPosition;

/**
 * Low-precision positions of the Sun and the Moon (errors well under a degree for the Sun and
 * about a degree for the Moon, enough to tell day from night and to light a scene).
 */
class Astronomy {
	private static final double RAD = Math.PI / 180;
	private static final double OBLIQUITY = 23.4397 * RAD;

	/**
	 * Days since the J2000.0 epoch (2000-01-01 12:00 TT) for a GMT time in ms.
	 */
	static double daysSinceJ2000(long gmt) {
		return gmt / 86400000d - 10957.5;
	}

	static void sunPosition(long gmt, EarthPosition p, SkyPosition out) {
		double d = daysSinceJ2000(gmt);
		double m = (357.5291 + 0.98560028 * d) * RAD;
		double c = (1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m)) * RAD;
		// ecliptic longitude: anomaly + centre + perihelion + 180
		double l = m + c + 102.9372 * RAD + Math.PI;
		horizontal(d, p, l, 0, out);
	}

	static void moonPosition(long gmt, EarthPosition p, SkyPosition out) {
		double d = daysSinceJ2000(gmt);
		double meanLongitude = (218.316 + 13.176396 * d) * RAD;
		double meanAnomaly = (134.963 + 13.064993 * d) * RAD;
		double argumentOfLatitude = (93.272 + 13.229350 * d) * RAD;
		double l = meanLongitude + 6.289 * RAD * Math.sin(meanAnomaly);
		double b = 5.128 * RAD * Math.sin(argumentOfLatitude);
		horizontal(d, p, l, b, out);
	}

	/**
	 * From ecliptic longitude l and latitude b (radians) to the horizon of place p.
	 */
	private static void horizontal(double d, EarthPosition p, double l, double b, SkyPosition out) {
		double ra = Math.atan2(Math.sin(l) * Math.cos(OBLIQUITY) - Math.tan(b) * Math.sin(OBLIQUITY), Math.cos(l));
		double dec = Math.asin(Math.sin(b) * Math.cos(OBLIQUITY) + Math.cos(b) * Math.sin(OBLIQUITY) * Math.sin(l));
		double siderealTime = (280.16 + 360.9856235 * d) * RAD + p.getLongitude() * RAD;
		double h = siderealTime - ra;
		double phi = p.getLatitude() * RAD;
		double elevation = Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h));
		// measured from south, turned to north
		double azimuth = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi)) + Math.PI;
		out.elevation = elevation / RAD;
		out.azimuth = ((azimuth / RAD) % 360 + 360) % 360;
	}
}
