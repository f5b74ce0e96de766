/*
 * Forwards each motion event of the attached container unchanged; attach() first detaches any
 * earlier target, so one handler serves one container at a time.
 */
package rs.lib.gl.display;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Hands every touch of one container to a listener.
 */
public class TouchHandler {
	private DisplayObjectContainer myTarget;
	private Listener myListener;

	public interface Listener {
		void onTouch(TouchEvent e);
	}

	/**
	 * Checks myListener on each event, because detach() clears it.
	 */
	private final EventListener<Event> myMotionListener = e -> {
		if (myListener != null) myListener.onTouch((TouchEvent) e);
	};

	public void attach(DisplayObjectContainer target, Listener listener) {
		detach();
		myTarget = target;
		myListener = listener;
		target.setInteractive(true);
		target.onMotion.add(myMotionListener);
	}

	/**
	 * Removes the listener but leaves the target marked interactive.
	 */
	public void detach() {
		if (myTarget == null) return;
		myTarget.onMotion.remove(myMotionListener);
		myTarget = null;
		myListener = null;
	}
}
