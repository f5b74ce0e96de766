package rs.lib.display.text;

/**
 * A text label placed in a scene.
 */
public class LabelMc extends TextField {
	public LabelMc(FontStyle style) {
		super(style);
	}

	public void setAlignment(int value) {
		alignment = value;
		invalidateTexture();
	}
}
