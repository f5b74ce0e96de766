/*
 * Holds one pointer action as a plain action code with its position, all fixed at construction;
 * the is-methods compare that code with the Android MotionEvent constants, so callers never need
 * the platform event.
 */
package rs.lib.display;

import rs.lib.event.Event;

/**
 * A pointer action at stage coordinates.
 */
public class MotionEvent extends Event {
	public final int action;
	public final float x;
	public final float y;

	public MotionEvent(String type, int action, float x, float y) {
		super(type);
		this.action = action;
		this.x = x;
		this.y = y;
	}

	public boolean isDown() {
		return action == android.view.MotionEvent.ACTION_DOWN;
	}

	public boolean isMove() {
		return action == android.view.MotionEvent.ACTION_MOVE;
	}

	/**
	 * A cancelled gesture ends like a release.
	 */
	public boolean isUp() {
		return action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
