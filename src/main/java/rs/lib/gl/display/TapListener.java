/*
 * Keeps at most one target, since add() first detaches from the previous one. The start of a press
 * is stored in myTouch until the release arrives, and then isTap() decides.
 */
package rs.lib.gl.display;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Touch;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Calls back on taps of one container (a short press and release without moving away).
 */
public class TapListener {
	private DisplayObjectContainer myTarget;
	private Callback myCallback;
	private final Touch myTouch = new Touch();

	public interface Callback {
		void handle(TouchEvent event);
	}

	private final EventListener<Event> myMotionListener = e -> onTouch((TouchEvent) e);

	public void add(DisplayObjectContainer target, Callback callback) {
		remove();
		myTarget = target;
		myCallback = callback;
		target.setInteractive(true);
		target.onMotion.add(myMotionListener);
	}

	public void remove() {
		if (myTarget == null) return;
		myTarget.onMotion.remove(myMotionListener);
		myTarget = null;
		myCallback = null;
	}

	private void onTouch(TouchEvent e) {
		if (e.isDown()) {
			myTouch.startX = e.x;
			myTouch.startY = e.y;
			myTouch.startTime = e.timestamp;
			return;
		}
		// Moves and other events are ignored; a second down before a release overwrites the stored
		// start.
		if (!e.isUp()) return;
		myTouch.endX = e.x;
		myTouch.endY = e.y;
		myTouch.endTime = e.timestamp;
		// The event is consumed only when a tap is handed to a callback.
		if (myTouch.isTap() && myCallback != null) {
			e.consumed = true;
			myCallback.handle(e);
		}
	}
}
