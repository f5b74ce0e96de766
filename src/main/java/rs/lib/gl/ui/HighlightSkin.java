package rs.lib.gl.ui;

/**
 * A pressable skin that can also be highlighted (lit with the focus colour) while enabled.
 */
public class HighlightSkin extends PressableSkin {
	public int highlightColor = 0x33B5E5;
	private boolean myIsEnabled = true;
	private boolean myIsHighlighted = false;
	private int myNormalColor;

	public HighlightSkin() {
		super();
		transparent = true;
	}

	public void enable() {
		myIsEnabled = true;
	}

	/**
	 * Also drops a highlight that is on.
	 */
	public void disable() {
		setHighlighted(false);
		myIsEnabled = false;
	}

	public boolean isEnabled() {
		return myIsEnabled;
	}

	public void setHighlighted(boolean value) {
		if (value && !myIsEnabled) return;
		if (myIsHighlighted == value) return;
		myIsHighlighted = value;
		if (value) {
			myNormalColor = myColor;
			myColor = highlightColor;
		} else {
			myColor = myNormalColor;
		}
		invalidate();
	}

	public boolean isHighlighted() {
		return myIsHighlighted;
	}
}
