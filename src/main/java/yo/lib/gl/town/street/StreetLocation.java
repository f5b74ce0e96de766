package yo.lib.gl.town.street;

/**
 * A place on a street; unset coordinates (NaN) keep the walker's own.
 */
public class StreetLocation {
	public Street road;
	public Lane lane;
	public float x = Float.NaN;
	public float z = Float.NaN;
	public int direction = 0;
}
