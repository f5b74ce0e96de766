/*
 * Builds three font styles once, each sized by the given density, and hands them out; the label
 * style is returned wrapped in a new text format on each call.
 */
package rs.lib.gl.ui;

import rs.lib.display.text.FontStyle;
import rs.lib.display.text.TextFormat;

/**
 * Named text styles of the interface, sized for the screen density.
 */
public class FontStyles {
	private final FontStyle mySmallStyle;
	private final FontStyle myTitleStyle;
	private final FontStyle myLabelStyle;

	/**
	 * With density 2, small is 24, title 36 and label 28.
	 */
	public FontStyles(float density) {
		mySmallStyle = new FontStyle("small", 12 * density);
		myTitleStyle = new FontStyle("title", 18 * density);
		myLabelStyle = new FontStyle("label", 14 * density);
	}

	public FontStyle getSmallStyle() {
		return mySmallStyle;
	}

	public FontStyle getTitleStyle() {
		return myTitleStyle;
	}

	public TextFormat getLabelFormat() {
		return new TextFormat(myLabelStyle);
	}
}
