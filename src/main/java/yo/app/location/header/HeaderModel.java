/*
 * Keeps one current message and a first-in, first-out queue of waiting ones. onChange fires only
 * when the current message changes.
 */
package yo.app.location.header;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The messages of the location header: one shows at a time, the others wait in turn.
 */
public class HeaderModel {
	public Signal<Event> onChange = new Signal<>();

	private final java.util.ArrayList<HeaderMessage> myQueue = new java.util.ArrayList<>();
	private HeaderMessage myMessage;

	public HeaderMessage getMessage() {
		return myMessage;
	}

	void add(HeaderMessage message) {
		// Adding a message that is already current or already queued does nothing.
		if (message == myMessage || myQueue.contains(message)) {
			return;
		}
		if (myMessage != null) {
			myQueue.add(message);
			return;
		}
		myMessage = message;
		onChange.dispatch(new Event(Event.CHANGE));
	}

	void remove(HeaderMessage message) {
		// Removing a queued message fires nothing, because the current message stays the same.
		if (myQueue.remove(message)) {
			return;
		}
		if (message != myMessage) {
			return;
		}
		// Removing the current message promotes the oldest queued one, or leaves none.
		myMessage = myQueue.isEmpty() ? null : myQueue.remove(0);
		onChange.dispatch(new Event(Event.CHANGE));
	}
}
