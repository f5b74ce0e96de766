/*
 * A mutable float pair used for coordinates; the double constructor narrows both values to float.
 */
package rs.lib.display;

public class PointD {
	public float x;
	public float y;

	public PointD() {
	}

	public PointD(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public PointD(double x, double y) {
		this((float) x, (float) y);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "[" + x + ", " + y + "]";
	}
}
