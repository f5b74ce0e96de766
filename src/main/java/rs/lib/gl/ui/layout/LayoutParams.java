package rs.lib.gl.ui.layout;

/**
 * How a sprite is placed in its screen area: margins and gravity.
 */
public class LayoutParams {
	public float marginLeft;
	public float marginTop;
	public float marginRight;
	public float marginBottom;
	public int gravity = 0;
}
