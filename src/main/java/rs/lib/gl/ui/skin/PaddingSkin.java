package rs.lib.gl.ui.skin;

/**
 * A skin that also tells its group how to place the content: padding around it, spacing between
 * items, alignment and a minimum size.
 */
public class PaddingSkin extends Skin {
	public static final int ALIGN_START = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_END = 2;

	public float padding = 0;
	public float spacing = 0;
	public int align = ALIGN_START;
	public float minWidth = 0;
	public float minHeight = 0;

	public PaddingSkin() {
		super();
		transparent = true;
	}

	public void setPadding(float value) {
		padding = value;
		invalidate();
	}

	public void setSpacing(int value) {
		spacing = value;
		invalidate();
	}

	public void setAlign(int value) {
		align = value;
		invalidate();
	}

	public void setMinWidth(float value) {
		minWidth = value;
		invalidate();
	}

	public void setMinHeight(float value) {
		minHeight = value;
		invalidate();
	}
}
