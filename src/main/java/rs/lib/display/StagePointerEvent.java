/*
 * Copies action, position and time out of an Android MotionEvent, so the values outlive it; the
 * action is masked, which strips the pointer index bits.
 */
package rs.lib.display;

import android.view.MotionEvent;

/**
 * The pointer state handed from the view to the stage.
 */
public class StagePointerEvent {
	public final int action;
	public final float x;
	public final float y;
	public final long timestamp;

	public StagePointerEvent(MotionEvent event, long timestamp) {
		this(event.getActionMasked(), event.getX(), event.getY(), timestamp);
	}

	public StagePointerEvent(int action, float x, float y, long timestamp) {
		this.action = action;
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
	}
}
