package rs.lib.astro;

/**
 * Where a body is seen from a place: elevation above the horizon and azimuth from north
 * clockwise, both in degrees.
 */
public class SkyPosition {
	public double elevation;
	public double azimuth;

	@Override
	public String toString() {
		return "elevation=" + elevation + ", azimuth=" + azimuth;
	}
}
