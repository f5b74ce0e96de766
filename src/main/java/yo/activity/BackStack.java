/*
 * Keeps an ordered stack of navigation entries, newest last, and announces each pop through
 * popEvents with the entry that is now on top. Entries compare by name, and location entries also
 * by location id. Putting an entry equal to the current top is ignored. Each call that changes the
 * stack, except removeBottomItem, first runs Utils.flushWorkerQueue.
 */
package yo.activity;

import java.util.LinkedList;
import java.util.List;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.util.Utils;

public class BackStack {
	private List<BackStackItem> items;
	public Signal<PopEvent> popEvents;

	public BackStack() {
		items = new LinkedList();
		popEvents = new Signal();
	}

	public void putItem(BackStackItem item) {
		Utils.flushWorkerQueue();
		int before = items.size();
		Logger.logFormatted("YoBackStack", "putItem: %s", item);
		// Example: with [a, b], putting b leaves the stack unchanged, while putting a gives [a, b,
		// a].
		if (!items.isEmpty() && items.get(items.size() - 1).equals(item)) {
			return;
		}
		items.add(item);
		Logger.logFormatted("YoBackStack", "putItem: items before %d, after %d", before, items.size());
	}

	public boolean popItem() {
		Utils.flushWorkerQueue();
		Logger.logFormatted("YoBackStack", "popItem: count=%d", items.size());
		// On an empty stack nothing is dispatched and false is returned.
		if (items.isEmpty()) {
			return false;
		}
		items.remove(items.size() - 1);
		BackStackItem next = null;
		if (!items.isEmpty()) {
			next = items.get(items.size() - 1);
		}

		// The event carries the new top, or null when this pop emptied the stack.
		PopEvent event = new PopEvent(next);
		popEvents.dispatch(event);

		return true;
	}

	public BackStackItem peekItem() {
		return items.isEmpty() ? null : items.get(items.size() - 1);
	}

	public void removeBottomItem() {
		Logger.logWithTag("YoBackStack", "removeBottomItem");
		// Precondition: the stack is not empty, otherwise LinkedList.remove(0) throws
		// IndexOutOfBoundsException.
		items.remove(0);
	}

	public void clear() {
		Utils.flushWorkerQueue();
		Logger.logWithTag("YoBackStack", "clear");
		items.clear();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public static class BackStackItem {
		public String name;

		public BackStackItem(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}

		@Override
		public boolean equals(Object k) {
			if (k == null) {
				return false;
			} else if (this == k) {
				return true;
			} else {
				BackStackItem u = (BackStackItem) k;
				return this.name.equals(u.name);
			}
		}
	}

	public static class PopEvent extends Event {
		public BackStackItem item;

		public PopEvent(BackStackItem item) {
			super(PopEvent.Companion.newType());
			this.item = item;
		}
	}

	public static class LocationItem extends BackStackItem {
		public String locationId;

		public LocationItem(String locationId) {
			super("location");
			Utils.assertNotNull(locationId, "locationId can't be null");
			this.locationId = locationId;
		}

		@Override
		public boolean equals(Object k) {
			if (!super.equals(k)) {
				return false;
			}
			// Rejects a plain BackStackItem that shares the "location" name.
			if (!(k instanceof LocationItem)) {
				return false;
			}
			LocationItem u = (LocationItem) k;
			return locationId.equals(u.locationId);
		}

		@Override
		public String toString() {
			return super.toString() + String.format(", location=%s", locationId);
		}
	}
}
