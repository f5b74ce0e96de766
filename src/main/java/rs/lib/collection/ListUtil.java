package rs.lib.collection;

import java.util.ArrayList;
import java.util.List;

/**
 * List walks with a callback object that sees the current element as item.
 */
public class ListUtil {

	public static abstract class Condition<T> {
		protected T item;

		public T getItem() {
			return item;
		}

		protected abstract boolean condition();
	}

	public static abstract class Action<T> {
		protected T item;

		public T getItem() {
			return item;
		}

		public abstract void run();
	}

	/**
	 * The first element that meets the condition, null for none.
	 */
	public static <T> T find(List<T> list, Condition<T> c) {
		for (T item : list) {
			c.item = item;
			if (c.condition()) return item;
		}
		return null;
	}

	public static <T> List<T> filter(List<T> list, Condition<T> c) {
		ArrayList<T> r = new ArrayList<T>();
		for (T item : list) {
			c.item = item;
			if (c.condition()) r.add(item);
		}
		return r;
	}

	public static <T> void forEach(List<T> list, Action<T> a) {
		for (T item : list) {
			a.item = item;
			a.run();
		}
	}
}
