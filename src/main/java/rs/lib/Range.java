/*
 * Keeps two float bounds fixed after construction; the getters read them and toString prints
 * "[min, max]".
 */
package rs.lib;

public class Range {
	private float myMin;
	private float myMax;

	public Range(float min, float max) {
		myMin = min;
		myMax = max;
	}

	public float getMin() {
		return myMin;
	}

	public float getMax() {
		return myMax;
	}

	@Override
	public String toString() {
		return "[" + myMin + ", " + myMax + "]";
	}
}
