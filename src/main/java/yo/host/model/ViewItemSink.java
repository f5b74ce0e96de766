package yo.host.model;

import java.util.HashMap;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Landscape view items handed over by one repository for the others to show.
 */
public class ViewItemSink {
	public Signal<Event> onChange = new Signal<>();

	private final Map<String, Object> myLandscapes = new HashMap<>();

	public void putLandscapes(Map<String, ?> landscapes) {
		synchronized (myLandscapes) {
			myLandscapes.putAll(landscapes);
		}
		onChange.dispatch(new Event(Event.CHANGE));
	}

	public Map<String, Object> getLandscapes() {
		synchronized (myLandscapes) {
			return new HashMap<>(myLandscapes);
		}
	}
}
