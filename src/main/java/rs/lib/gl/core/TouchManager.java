/*
 * Pairs each down event on a target with the next up event into one Touch and hands it to the
 * handler. init() attaches to a target's motion signal, and dispose() detaches it.
 */
package rs.lib.gl.core;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Touch;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Collects the touches of a container into finished gestures for a handler.
 */
public class TouchManager {
	private DisplayObjectContainer myTarget;
	private TouchHandler myHandler;
	private Touch myTouch;

	public static abstract class TouchHandler {
		public abstract void handle(Touch touch);
	}

	private final EventListener<Event> myMotionListener = e -> onTouch((TouchEvent) e);

	public void init(DisplayObjectContainer target, TouchHandler handler) {
		// Detaches any earlier target first, so calling init() again does not leave two listeners.
		dispose();
		myTarget = target;
		myHandler = handler;
		target.setInteractive(true);
		target.onMotion.add(myMotionListener);
	}

	public void dispose() {
		if (myTarget != null) {
			myTarget.onMotion.remove(myMotionListener);
			myTarget = null;
		}
		myHandler = null;
		myTouch = null;
	}

	private void onTouch(TouchEvent e) {
		if (e.isDown()) {
			myTouch = new Touch();
			myTouch.startX = e.x;
			myTouch.startY = e.y;
			myTouch.startTime = e.timestamp;
		} else if (e.isUp() && myTouch != null) {
			myTouch.endX = e.x;
			myTouch.endY = e.y;
			myTouch.endTime = e.timestamp;
			Touch touch = myTouch;
			// Cleared before the handler runs, so the next down starts a fresh touch.
			myTouch = null;
			if (myHandler != null) myHandler.handle(touch);
		}
	}
}
