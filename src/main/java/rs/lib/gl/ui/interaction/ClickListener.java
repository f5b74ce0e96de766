/*
 * A callback type whose one abstract method receives a click event.
 */
package rs.lib.gl.ui.interaction;

import rs.lib.display.ClickEvent;

public abstract class ClickListener {
	public abstract void handle(ClickEvent e);
}
