package rs.lib.event;

import java.util.ArrayList;

import rs.lib.core.Logger;

/**
 * Keeps a list of listeners and notifies them.
 *
 * Listeners may be added and removed during dispatch: one added during dispatch is not notified by
 * that dispatch, one removed during dispatch is not notified any more, even if its turn is still
 * to come. A listener that is already added is not added again. An {@link Event} is marked
 * dispatched once every listener ran. Listeners may be added or removed from any thread;
 * they are called on the dispatching thread.
 */
public class Signal<T> {

	private static final class Entry<T> {
		final EventListener<T> listener;
		final boolean once;
		boolean removed = false;

		Entry(EventListener<T> listener, boolean once) {
			this.listener = listener;
			this.once = once;
		}
	}

	private final ArrayList<Entry<T>> myEntries = new ArrayList<>();
	private boolean myIsEnabled = true;

	public void add(EventListener<T> listener) {
		addInternal(listener, false);
	}

	/**
	 * The listener is removed right before it is notified for the first time.
	 */
	public void addOnce(EventListener<T> listener) {
		addInternal(listener, true);
	}

	private synchronized void addInternal(EventListener<T> listener, boolean once) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (indexOf(listener) != -1) {
			Logger.error("Signal.add(), listener is already added");
			return;
		}
		myEntries.add(new Entry<>(listener, once));
	}

	public synchronized void remove(EventListener<T> listener) {
		int i = indexOf(listener);
		if (i == -1) {
			return;
		}
		// An entry being dispatched sees the flag and is skipped.
		myEntries.remove(i).removed = true;
	}

	public synchronized void removeAll() {
		for (Entry<T> entry : myEntries) {
			entry.removed = true;
		}
		myEntries.clear();
	}

	public synchronized boolean has(EventListener<T> listener) {
		return indexOf(listener) != -1;
	}

	public synchronized boolean hasListeners() {
		return myEntries.size() != 0;
	}

	/**
	 * A disabled signal dispatches nothing.
	 */
	public void setEnabled(boolean value) {
		myIsEnabled = value;
	}

	public boolean isEnabled() {
		return myIsEnabled;
	}

	public void dispatch() {
		dispatch(null);
	}

	public void fire() {
		dispatch(null);
	}

	@SuppressWarnings("unchecked")
	public void dispatch(T value) {
		if (!myIsEnabled) {
			return;
		}
		Event event = value instanceof Event ? (Event) value : null;
		if (event != null) {
			event.dispatchStart();
		}

		// The listeners are walked through a copy, so listeners added during dispatch are not
		// notified this time.
		Entry<T>[] entries;
		synchronized (this) {
			entries = myEntries.toArray(new Entry[0]);
		}
		for (Entry<T> entry : entries) {
			if (entry.once) {
				synchronized (this) {
					if (entry.removed) {
						continue;
					}
					entry.removed = true;
					myEntries.remove(entry);
				}
			} else if (entry.removed) {
				continue;
			}
			entry.listener.onEvent(value);
		}

		if (event != null) {
			event.dispatchComplete();
		}
	}

	private int indexOf(EventListener<T> listener) {
		int n = myEntries.size();
		for (int i = 0; i < n; i++) {
			if (myEntries.get(i).listener == listener) {
				return i;
			}
		}
		return -1;
	}
}
