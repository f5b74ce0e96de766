package rs.lib.gl.ui;

import rs.lib.gl.ui.layout.LayoutParams;

/**
 * A sprite placed by layout params in its screen area.
 */
public abstract class LayoutSprite extends Sprite {
	protected LayoutParams myLayoutParams;

	public LayoutSprite(LayoutParams params) {
		super();
		myLayoutParams = params;
	}

	public LayoutParams getLayoutParams() {
		return myLayoutParams;
	}
}
