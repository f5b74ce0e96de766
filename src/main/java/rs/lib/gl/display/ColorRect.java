package rs.lib.gl.display;

import rs.lib.display.ColoredMesh;

/**
 * A solid rectangle; its real height is the drawn one, scale included.
 */
public class ColorRect extends ColoredMesh {
	public ColorRect() {
		super();
	}

	public void resize(float width, float height) {
		setSize(width, height);
	}

	public float getRealHeight() {
		return getHeight();
	}
}
