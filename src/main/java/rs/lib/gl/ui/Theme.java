/*
 * Holds one default font, given at construction and replaceable later through setFont.
 */
package rs.lib.gl.ui;

import rs.lib.display.text.Font;

/**
 * The default font of widgets.
 */
public class Theme {
	private Font myFont;

	public Theme(Font font) {
		myFont = font;
	}

	public Font getFont() {
		return myFont;
	}

	public void setFont(Font value) {
		myFont = value;
	}
}
