/*
 * Stacks two coloured meshes, back then fill, and makes the fill's width that percentage of the
 * control's width; setPercent clamps the value and lays the bar out again at once.
 */
package rs.lib.gl.ui;

import rs.lib.display.ColoredMesh;

/**
 * A horizontal bar filled to the progress, in percent 0..100.
 */
public class ProgressIndicator extends Control {
	private final ColoredMesh myBackground = new ColoredMesh();
	private final ColoredMesh myFill = new ColoredMesh();
	private float myPercent = 0;

	public ProgressIndicator() {
		super();
		addChild(myBackground);
		addChild(myFill);
		setSize(100, 4);
	}

	public void setBackgroundColor(int color) {
		myBackground.setColor(color);
	}

	public void setFillColor(int color) {
		myFill.setColor(color);
	}

	public void setPercent(float value) {
		// Input outside the range is clamped, so 150 becomes 100 and -5 becomes 0; an unchanged
		// value skips the layout.
		float v = Math.max(0, Math.min(100, value));
		if (v == myPercent) return;
		myPercent = v;
		invalidate();
		validate();
	}

	public void setProgress(int value) {
		setPercent(value);
	}

	public float getPercent() {
		return myPercent;
	}

	@Override
	protected void doLayout() {
		myBackground.setSize(myWidth, myHeight);
		// A bar 100 wide at 37 percent gets a fill 37 wide.
		myFill.setSize(myWidth * myPercent / 100f, myHeight);
	}
}
