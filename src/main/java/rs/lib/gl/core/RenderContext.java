package rs.lib.gl.core;

import rs.lib.display.text.BaseFontManager;

/**
 * What a stage's drawing depends on: the art density (dpi id) and the font manager.
 */
public class RenderContext {
	public BaseFontManager fontManager;
	private int myDpiId = -1;

	public void setDpiId(int value) {
		myDpiId = value;
	}

	public int getDpiId() {
		return myDpiId;
	}
}
