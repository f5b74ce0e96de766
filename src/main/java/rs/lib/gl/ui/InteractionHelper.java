/*
 * Listens to the motion events of one target at a time. A down records the start point, and a move
 * of more than 16 on either axis cancels the tap. The up of a tap that is still valid consumes the
 * event and sends a click at the release point to the listener.
 */
package rs.lib.gl.ui;


import rs.lib.display.ClickEvent;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.interaction.ClickListener;

/**
 * Turns the touches of a container into clicks: a press and release that stay within the touch
 * slop of each other.
 */
public class InteractionHelper {
	private static final float SLOP = 16;
	private DisplayObjectContainer myTarget;
	private ClickListener myListener;
	private float myDownX;
	private float myDownY;
	private boolean myIsTap = false;

	private final EventListener<Event> myMotionListener = e -> onTouch((TouchEvent) e);

	public void attach(DisplayObjectContainer target, ClickListener listener) {
		// Unhooks any previous target first, so attaching twice never leaves two listeners on the
		// targets.
		detach();
		myTarget = target;
		myListener = listener;
		target.setInteractive(true);
		target.onMotion.add(myMotionListener);
	}

	public void detach() {
		if (myTarget == null) return;
		myTarget.onMotion.remove(myMotionListener);
		myTarget = null;
		myListener = null;
	}

	private void onTouch(TouchEvent e) {
		if (e.isDown()) {
			myDownX = e.x;
			myDownY = e.y;
			myIsTap = true;
		} else if (e.isMove()) {
			if (Math.abs(e.x - myDownX) > SLOP || Math.abs(e.y - myDownY) > SLOP) myIsTap = false;
		} else if (e.isUp()) {
			if (myIsTap && myListener != null) {
				e.consumed = true;
				myListener.handle(new ClickEvent(e.x, e.y));
			}
			// Reset on each up, so a later up with no fresh down cannot produce a click.
			myIsTap = false;
		}
	}
}
