/*
 * Maps arrow-key presses that nothing else consumed onto the landscape's parallax rotation, held
 * within a fixed range. start makes this object the renderer's key delegate, handle applies each
 * press, and dispose unhooks it.
 */
package yo.app.view;

import android.view.KeyEvent;

import rs.lib.display.StageKeyEvent;
import rs.lib.gl.renderer.GlRenderer;

import yo.lib.gl.stage.YoStage;

/**
 * Lets the keys that the stage leaves unconsumed (a remote's or keyboard's arrows) look around the
 * landscape on the stage: each press turns the parallax a step, the centre key turns it back.
 */
public class LandscapeController implements GlRenderer.KeyDelegate {
	/**
	 * STEP is pi/36 (5 degrees) and MAX_ANGLE is pi/6 (30 degrees), so six presses from zero reach
	 * the limit.
	 */
	private static final float STEP = (float) (Math.PI / 36);
	private static final float MAX_ANGLE = (float) (Math.PI / 6);

	private GlRenderer myRenderer;
	private YoStage myStage;
	private float myAngleX;
	private float myAngleY;

	public LandscapeController(GlRenderer renderer, YoStage stage) {
		myRenderer = renderer;
		myStage = stage;
	}

	public void start() {
		myRenderer.getInputHandler().delegate = this;
	}

	public void dispose() {
		if (myRenderer == null) return;
		GlRenderer.InputHandler handler = myRenderer.getInputHandler();
		// Clears the delegate only while it still points here, so a delegate installed later is
		// left in place.
		if (handler.delegate == this) {
			handler.delegate = null;
		}
		myRenderer = null;
		myStage = null;
	}

	@Override
	public boolean handle(StageKeyEvent event) {
		KeyEvent e = event.getNativeEvent();
		// Only key-down actions count. Returning false leaves the event unconsumed.
		if (e.getAction() != KeyEvent.ACTION_DOWN || myStage == null || !myStage.isParallaxEnabled()) {
			return false;
		}
		float x = myAngleX;
		float y = myAngleY;
		switch (e.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				x -= STEP;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				x += STEP;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				y -= STEP;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				y += STEP;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				x = 0;
				y = 0;
				break;
			default:
				return false;
		}
		// Clamps each axis, so at pi/6 another right press gives pi/6 + pi/36, which is clamped
		// back to pi/6.
		myAngleX = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, x));
		myAngleY = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, y));
		myStage.setParallaxRotation(myAngleX, myAngleY);
		return true;
	}
}
