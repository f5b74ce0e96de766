/*
 * Switches the skin's alpha between two values on press and release and lays it out again at once;
 * a repeat of the current state does nothing.
 */
package rs.lib.gl.ui;

import rs.lib.gl.ui.skin.Skin;

/**
 * A skin that darkens while its control is pressed.
 */
public class PressableSkin extends Skin {
	protected boolean myIsPressed = false;
	public float pressedAlpha = 0.7f;
	public float normalAlpha = 0.4f;

	public void setPressed(boolean value) {
		if (myIsPressed == value) return;
		myIsPressed = value;
		myAlpha = value ? pressedAlpha : normalAlpha;
		invalidate();
		validate();
	}

	public boolean isPressed() {
		return myIsPressed;
	}
}
