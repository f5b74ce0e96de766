package rs.lib.gl.core;

import rs.lib.display.text.DisplayGroup;
import rs.lib.display.text.FontStyle;

/**
 * A GL stage's interface layer: the group that labels and HUD items are created for.
 */
public class GlStage {
	private final DisplayGroup myContainer;

	public GlStage(FontStyle fontStyle) {
		myContainer = new DisplayGroup(fontStyle);
		myContainer.name = "guiContainer";
	}

	public DisplayGroup getContainer() {
		return myContainer;
	}
}
