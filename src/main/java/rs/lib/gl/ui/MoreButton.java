package rs.lib.gl.ui;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * An icon button of the top bar; pressSignal is sent on each click.
 */
public class MoreButton extends Button {
	public final Signal<Event> pressSignal = new Signal<Event>();

	public MoreButton() {
		super();
		signal.add(e -> pressSignal.dispatch(e));
	}
}
