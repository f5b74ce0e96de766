package rs.lib.gl.display;

/**
 * A filled box drawn behind text, padded around it.
 */
public class Background {
	public int color;
	public float alpha;
	public float paddingX = 0;
	public float paddingY = 0;

	public Background(int color, float alpha) {
		this.color = color;
		this.alpha = alpha;
	}
}
