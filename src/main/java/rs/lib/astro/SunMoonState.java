package rs.lib.astro;

/**
 * The Sun and the Moon over a place at a time; altitude is the Sun's elevation in degrees.
 */
public class SunMoonState {
	public SkyPosition sunPosition = new SkyPosition();
	public SkyPosition moonPosition = new SkyPosition();
	public double altitude;

	@Override
	public String toString() {
		return "sun: " + sunPosition + ", moon: " + moonPosition;
	}
}
