package rs.lib.gl.ui;

import rs.lib.event.Event;

/**
 * Sent while dragging; flip tells that a release now would settle in the other state.
 */
public class SliderEvent extends Event {
	public boolean flip;

	public SliderEvent(boolean flip) {
		super("drag");
		this.flip = flip;
	}
}
