/*
 * Builds three font styles once in the constructor and hands out the same instances through the
 * getters. Each size is multiplied by the UI manager's density, so at density 2 the small style is
 * 28, the medium 36 and the hint 32.
 */
package yo.host.control;

import rs.lib.display.text.FontStyle;
import rs.lib.gl.ui.FontStyles;
import rs.lib.gl.ui.UiManager;

/**
 * The text styles of the wait screen and the badges drawn over the stage.
 */
public class WaitFontStyles extends FontStyles {
	private final FontStyle mySmallFontStyle;
	private final FontStyle myMediumFontStyle;
	private final FontStyle myHintStyle;

	public WaitFontStyles(UiManager uiManager) {
		super(uiManager.density);
		float density = uiManager.density;
		mySmallFontStyle = new FontStyle("waitSmall", 14 * density);
		myMediumFontStyle = new FontStyle("waitMedium", 18 * density);
		myHintStyle = new FontStyle("hint", 16 * density);
	}

	public FontStyle getSmallFontStyle() {
		return mySmallFontStyle;
	}

	public FontStyle getMediumFontStyle() {
		return myMediumFontStyle;
	}

	public FontStyle getHintStyle() {
		return myHintStyle;
	}
}
