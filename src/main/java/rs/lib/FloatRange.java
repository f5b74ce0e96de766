/*
 * Holds two public, mutable float bounds, printed as "[min, max]".
 */
package rs.lib;

public class FloatRange {
	public float min;
	public float max;

	public FloatRange(float min, float max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public String toString() {
		return "[" + min + ", " + max + "]";
	}
}
