package rs.lib.event;

/**
 * Base of objects that announce events of several types through one signal; the event target is
 * set to the dispatcher.
 */
public abstract class EventDispatcher {
	public Signal<Event> onEvent = new Signal<>();

	public EventDispatcher() {
	}

	public void dispatchEvent(Event e) {
		e.setTarget(this);
		onEvent.dispatch(e);
	}
}
