package rs.lib.display;

import rs.lib.event.Event;

/**
 * A tap on a display object, at stage coordinates.
 */
public class ClickEvent extends Event {
	public final float x;
	public final float y;

	public ClickEvent(float x, float y) {
		super("click");
		this.x = x;
		this.y = y;
	}
}
