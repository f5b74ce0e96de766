package rs.lib.net;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

/**
 * An app-wide switch that forbids network access. While locked, UrlLoader fails at once with the
 * error id "internetAccessLocked" and the web clients return nothing. Listeners are told of each
 * change.
 */
public class InternetAccessLock {
	public static final String ERROR_ID = "internetAccessLocked";

	public static final InternetAccessLock instance = new InternetAccessLock();

	private final Signal<Event> myOnChange = new Signal<>();
	private volatile boolean myIsLocked = false;

	private InternetAccessLock() {
	}

	public static boolean isLocked() {
		return instance.myIsLocked;
	}

	public void setLocked(boolean value) {
		if (myIsLocked == value) return;
		myIsLocked = value;
		myOnChange.dispatch(new Event("change"));
	}

	public void addListener(EventListener listener) {
		myOnChange.add(listener);
	}

	public void removeListener(EventListener listener) {
		myOnChange.remove(listener);
	}
}
