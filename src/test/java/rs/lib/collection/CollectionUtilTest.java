/*
 * Checks that each CollectionUtil and ListUtil callback reads the element under test through its
 * own inherited item rather than the local variable, and that index and getItem() follow list
 * order.
 */
package rs.lib.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CollectionUtilTest {

	@Test
	public void conditionsSeeTheElementUnderTestEvenWhenANameIsHidden() {
		List<String> list = Arrays.asList("a", "bb", "ccc", "bb");
		String item = "bb";
		// the callback's own item hides the local one, as in the app's callers
		assertEquals(2, CollectionUtil.indexOf(list, new CollectionUtil.Condition<String>() {
			@Override
			protected boolean condition() {
				return item.length() == 3;
			}
		}));
		// No element is empty, so find returns null.
		assertNull(CollectionUtil.find(list, new CollectionUtil.ItemCondition<String>() {
			@Override
			protected boolean condition() {
				return item.isEmpty();
			}
		}));
		// Both bb entries drop out, and a and ccc stay in their original order.
		assertEquals(Arrays.asList("a", "ccc"), CollectionUtil.filter(list, new CollectionUtil.Filter<String>() {
			@Override
			protected boolean condition() {
				return !item.equals("bb");
			}
		}));
		List<String> seen = new ArrayList<>();
		CollectionUtil.forEach(list, new CollectionUtil.ForEachCallback<String>() {
			@Override
			public void run() {
				seen.add(index + getItem());
			}
		});
		assertEquals(Arrays.asList("0a", "1bb", "2ccc", "3bb"), seen);
		// ccc is the first element that starts with c.
		assertEquals("ccc", ListUtil.find(list, new ListUtil.Condition<String>() {
			@Override
			protected boolean condition() {
				return item.startsWith("c");
			}
		}));
	}
}
