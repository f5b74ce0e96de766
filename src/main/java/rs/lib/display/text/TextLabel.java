package rs.lib.display.text;

/**
 * A single text label; textAlign picks left (0), center (1) or right (2).
 */
public class TextLabel extends TextField {
	public int textAlign = ALIGN_LEFT;

	public TextLabel(FontStyle style) {
		super(style);
	}

	public TextLabel(DisplayGroup group) {
		super(group);
	}

	public void setAlign(int value) {
		textAlign = value;
		invalidateTexture();
	}

	@Override
	protected int getAlignment() {
		return textAlign;
	}
}
