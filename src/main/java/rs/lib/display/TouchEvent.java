package rs.lib.display;

import android.view.MotionEvent;

import rs.lib.event.Event;

/**
 * A pointer event copied from a MotionEvent, so it stays valid after the MotionEvent is recycled.
 * x and y are in stage pixels.
 */
public class TouchEvent extends Event {
	public static final String TYPE = "motion";

	public final int action;
	public final float x;
	public final float y;
	public final long timestamp;
	public boolean consumed = false;
	public boolean handled = false;

	/**
	 * The node whose onMotion is being notified.
	 */
	public DisplayObject currentTarget;

	public TouchEvent(MotionEvent event, long timestamp) {
		this(event.getActionMasked(), event.getX(), event.getY(), timestamp);
	}

	public TouchEvent(int action, float x, float y, long timestamp) {
		super(TYPE);
		this.action = action;
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
	}

	public boolean isDown() {
		return action == MotionEvent.ACTION_DOWN;
	}

	public boolean isMove() {
		return action == MotionEvent.ACTION_MOVE;
	}

	/**
	 * A cancelled gesture ends like a release.
	 */
	public boolean isUp() {
		return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
