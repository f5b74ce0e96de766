package rs.lib.display;

/**
 * A finished touch gesture: where it started and ended and how long it took.
 */
public class Touch {
	public static final float TAP_SLOP = 16;
	public static final long TAP_TIMEOUT = 500;

	public float startX;
	public float startY;
	public float endX;
	public float endY;
	public long startTime;
	public long endTime;

	/**
	 * Short and not moved further than the slop.
	 */
	public boolean isTap() {
		return endTime - startTime <= TAP_TIMEOUT
			&& Math.abs(endX - startX) <= TAP_SLOP && Math.abs(endY - startY) <= TAP_SLOP;
	}
}
