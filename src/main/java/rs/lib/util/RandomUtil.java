package rs.lib.util;

import rs.lib.Vector2;

public class RandomUtil {

	/**
	 * A uniform random value between v.x and v.y.
	 */
	public static float random(Vector2 v) {
		return v.x + (float) Math.random() * (v.y - v.x);
	}
}
