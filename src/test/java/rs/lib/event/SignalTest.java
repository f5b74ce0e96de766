/*
 * Checks rs.lib.event.Signal: adding and removing listeners during dispatch, one-shot and
 * duplicate listeners, disabling and clearing, and when an event counts as dispatched.
 */
package rs.lib.event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
	private final List<String> calls = new ArrayList<>();

	@Test
	public void listenersAddedOrRemovedDuringDispatchTakeEffectAtOnceForRemovalAndNextTimeForAdding() {
		Signal<String> signal = new Signal<>();
		EventListener<String> second = e -> calls.add("second " + e);
		EventListener<String> added = e -> calls.add("added " + e);
		EventListener<String> first = e -> {
			calls.add("first " + e);
			signal.remove(second);
			// The has() check keeps added from being added again on every dispatch.
			if (!signal.has(added)) signal.add(added);
		};
		signal.add(first);
		signal.add(second);

		signal.dispatch("1");
		assertEquals(List.of("first 1"), calls);
		// first removed second before second's turn came, so second never heard 1.
		assertFalse(signal.has(second));

		calls.clear();
		signal.dispatch("2");
		assertEquals(List.of("first 2", "added 2"), calls);
	}

	@Test
	public void addOnceListenerRunsOnceAndDuplicatesAreIgnored() {
		Signal<String> signal = new Signal<>();
		EventListener<String> once = e -> calls.add("once " + e);
		EventListener<String> always = e -> calls.add("always " + e);
		signal.addOnce(once);
		signal.add(always);
		// The second add of the same listener is ignored, so always runs once per dispatch.
		signal.add(always);

		signal.dispatch("1");
		signal.dispatch("2");
		// once was dropped after 1, while always heard both dispatches.
		assertEquals(List.of("once 1", "always 1", "always 2"), calls);

		signal.setEnabled(false);
		signal.dispatch("3");
		signal.setEnabled(true);
		signal.removeAll();
		signal.dispatch("4");
		// Nothing heard 3 while the signal was disabled, and nothing heard 4 after removeAll, so
		// the count stays at 3.
		assertEquals(3, calls.size());
		assertFalse(signal.hasListeners());
	}

	@Test
	public void eventIsMarkedDispatchedAfterTheLastListener() {
		Signal<Event> signal = new Signal<>();
		List<Boolean> seen = new ArrayList<>();
		Event e = new Event(Event.Companion.getChange()) {
			@Override
			protected void doDispatchComplete() {
				seen.add(getMyIsDispatched());
			}
		};
		signal.add(ev -> seen.add(ev.getMyIsDispatched()));
		signal.dispatch(e);
		// The listener sees the event not yet dispatched. doDispatchComplete runs after the last
		// listener and sees it marked as dispatched.
		assertEquals(List.of(false, true), seen);
		assertTrue(e.getMyIsDispatched());
	}
}
