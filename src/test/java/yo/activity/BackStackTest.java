/*
 * Checks that each BackStack pop fires an event with the item to return to, or null once the stack
 * empties to the root. A pop on an empty stack returns false and fires no event.
 */
package yo.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackStackTest {
	@Test
	public void backReturnsToThePreviousLocationThenToTheRoot() {
		BackStack stack = new BackStack();
		List<BackStack.BackStackItem> popped = new ArrayList<>();
		stack.popEvents.add(e -> popped.add(e.item));
		stack.putItem(new BackStack.LocationItem("paris"));
		stack.putItem(new BackStack.LocationItem("oslo"));
		// the same location twice in a row is one entry
		stack.putItem(new BackStack.LocationItem("oslo"));

		// Popping oslo reports paris as the item to return to.
		assertTrue(stack.popItem());
		assertEquals("paris", ((BackStack.LocationItem) popped.get(0)).locationId);
		assertTrue(stack.popItem());
		assertNull("empty stack: back goes to the root location", popped.get(1));
		// With nothing left the pop returns false and fires nothing, so only two events were seen.
		assertFalse(stack.popItem());
		assertEquals(2, popped.size());
	}
}
