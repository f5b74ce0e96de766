package rs.lib.collection;

import java.util.List;

/**
 * List walks with a callback object that sees the current element as item.
 */
public class ListUtils {

	public static abstract class Matcher<T> {
		protected T item;

		public T getItem() {
			return item;
		}

		protected abstract boolean condition();
	}

	public static abstract class ItemRunnable<T> {
		protected T item;

		public T getItem() {
			return item;
		}

		public abstract void run();
	}

	/**
	 * The first element that matches, null for none.
	 */
	public static <T> T find(List<T> list, Matcher<T> m) {
		for (T item : list) {
			m.item = item;
			if (m.condition()) return item;
		}
		return null;
	}

	public static <T> void forEach(List<T> list, ItemRunnable<T> r) {
		for (T item : list) {
			r.item = item;
			r.run();
		}
	}
}
