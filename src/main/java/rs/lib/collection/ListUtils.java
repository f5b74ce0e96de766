package rs.lib.collection;

/**
 * ListUtil under the names some callers use: Matcher is its Condition, ItemRunnable its Action,
 * and find/forEach are ListUtil's.
 */
public class ListUtils extends ListUtil {

	public static abstract class Matcher<T> extends ListUtil.Condition<T> {
	}

	public static abstract class ItemRunnable<T> extends ListUtil.Action<T> {
	}
}
