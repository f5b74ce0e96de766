package rs.lib;

/**
 * A sample point of an {@link Interpolator}: the value y at x.
 */
public class InterpolationPoint {
	public float x;
	public Object y;

	public InterpolationPoint(float x, Object y) {
		this.x = x;
		this.y = y;
	}
}
