package rs.lib.display.text;

import rs.lib.display.DisplayObjectContainer;

/**
 * A container that gives the text labels made for it a common font style.
 */
public class DisplayGroup extends DisplayObjectContainer {
	public FontStyle fontStyle;

	public DisplayGroup(FontStyle fontStyle) {
		this.fontStyle = fontStyle;
	}
}
