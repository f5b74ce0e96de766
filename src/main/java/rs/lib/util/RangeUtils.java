package rs.lib.util;

import rs.lib.FloatRange;

public class RangeUtils {

	/**
	 * A uniform random value in the range.
	 */
	public static float random(FloatRange range) {
		return range.min + (float) Math.random() * (range.max - range.min);
	}
}
