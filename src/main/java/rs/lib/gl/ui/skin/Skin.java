/*
 * Draws a background mesh sized to the container, with one colour and alpha on all four vertices,
 * or hides it when the skin is transparent.
 */
package rs.lib.gl.ui.skin;

import rs.lib.display.ColoredMesh;
import rs.lib.gl.display.Container;

/**
 * Background of a control: a coloured box sized with it; a transparent skin draws nothing.
 */
public class Skin extends Container {
	public boolean transparent = false;
	protected ColoredMesh myBackground;
	protected int myColor = 0x000000;
	protected float myAlpha = 0.4f;

	public Skin() {
		super();
	}

	public void setBackgroundColor(int color, float alpha) {
		myColor = color;
		myAlpha = alpha;
		invalidate();
	}

	@Override
	protected void doLayout() {
		// A transparent skin hides an existing mesh rather than removing it, so switching back
		// reuses the same mesh.
		if (transparent) {
			if (myBackground != null) myBackground.setVisible(false);
			return;
		}
		if (myBackground == null) {
			myBackground = new ColoredMesh();
			myBackground.name = "skinBackground";
			// Index 0 keeps the background behind every other child.
			addChildAt(myBackground, 0);
		}
		myBackground.setVisible(true);
		myBackground.setSize(myWidth, myHeight);
		for (int i = 0; i < 4; i++) {
			myBackground.setVertexColor(i, myColor, myAlpha);
		}
	}
}
