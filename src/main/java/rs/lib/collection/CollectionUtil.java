package rs.lib.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Walks a collection with a callback object; the callback sees the current element as item (and
 * getItem()) and its position as index.
 */
public class CollectionUtil {

	public static abstract class Condition<T> {
		protected T item;
		protected int index;

		public T getItem() {
			return item;
		}

		protected abstract boolean condition();
	}

	public static abstract class ItemCondition<T> extends Condition<T> {
	}

	public static abstract class Filter<T> extends Condition<T> {
	}

	public static abstract class ItemRunnable<T> {
		protected T item;
		protected int index;

		public T getItem() {
			return item;
		}

		public abstract void run();
	}

	public static abstract class ForEachCallback<T> extends ItemRunnable<T> {
	}

	/**
	 * The first element that meets the condition, null for none.
	 */
	public static <T> T find(Collection<T> items, Condition<T> c) {
		int i = indexOf(items, c);
		return i == -1 ? null : c.item;
	}

	public static <T> int indexOf(Collection<T> items, Condition<T> c) {
		int i = 0;
		for (T item : items) {
			c.item = item;
			c.index = i;
			if (c.condition()) return i;
			i++;
		}
		return -1;
	}

	/**
	 * A new list of the elements that meet the condition, in order.
	 */
	public static <T> List<T> filter(Collection<T> items, Filter<T> c) {
		ArrayList<T> r = new ArrayList<T>();
		int i = 0;
		for (T item : items) {
			c.item = item;
			c.index = i;
			if (c.condition()) r.add(item);
			i++;
		}
		return r;
	}

	public static <T> void forEach(Collection<T> items, ItemRunnable<T> r) {
		int i = 0;
		for (T item : items) {
			r.item = item;
			r.index = i;
			r.run();
			i++;
		}
	}
}
