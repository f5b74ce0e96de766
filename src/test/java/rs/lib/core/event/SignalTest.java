/*
 * Checks what a rs.lib.core.event Signal does when a listener adds or removes listeners while a
 * dispatch is running.
 */
package rs.lib.core.event;

import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rs.lib.thread.MainThreadController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
    private final List<String> calls = new ArrayList<>();

    @Before
    public void registerMainController() {
        // The controller instance is not kept; the test relies on what its constructor sets up on
        // Robolectric's main looper.
        new MainThreadController(new Handler(Looper.getMainLooper()));
    }

    @Test
    public void listenersAddedOrRemovedDuringDispatchTakeEffectAfterIt() {
        Signal<String> signal = new Signal<>();
        Listener<String> removed = e -> calls.add("removed " + e);
        Listener<String> added = e -> calls.add("added " + e);
        signal.add(e -> {
            calls.add("first " + e);
            signal.remove(removed);
            signal.add(added);
        });
        signal.add(removed);

        signal.dispatch("1");
        // removed was taken out before its turn came, and added joined mid-dispatch, so neither of
        // them ran for 1.
        assertEquals(List.of("first 1"), calls);

        calls.clear();
        // Removing a listener that is no longer present is a no-op and does not throw.
        signal.remove(removed); // already gone
        signal.dispatch("2");
        assertEquals("first 2", calls.get(0));
        // On the next dispatch, the listener added during the first dispatch runs after first.
        assertEquals("added 2", calls.get(1));
    }
}
