package rs.lib;

public class MathUtil {

	/**
	 * Screen sign of an actor direction: 1 (left) is -1, 2 (right) is +1, any other direction
	 * (towards or away from the viewer) is 0.
	 */
	public static int directionToSign(int direction) {
		if (direction == 1) return -1;
		if (direction == 2) return 1;
		return 0;
	}
}
