package rs.lib.gl.core;

/**
 * Shadow drawn under text, blurred by radius and moved by the offsets.
 */
public class DropShadow {
	public int color;
	public float radius;
	public float offsetX = 1;
	public float offsetY = 1;

	public DropShadow(int color, float radius) {
		this.color = color;
		this.radius = radius;
	}
}
