package rs.lib.time;

import java.util.ArrayList;

import android.os.SystemClock;

import kotlin.Unit;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Runs actions after delays on the thread that created the queue, with one timer for all of
 * them. Actions due at the same time run in the order they were added.
 */
public class TimerQueue {

	private static class Item {
		final long time;
		final Runnable action;

		Item(long time, Runnable action) {
			this.time = time;
			this.action = action;
		}
	}

	private final ArrayList<Item> myItems = new ArrayList<Item>();
	private final Timer myTimer = new Timer(1000, 1);
	private final Controller myController = ControllerRegistry.instance.getCurrent();

	private final EventListener<Event> onTick = e -> runDue();

	public TimerQueue() {
		myTimer.tickEvent.add(onTick);
	}

	public void add(long delayMs, Runnable action) {
		long time = SystemClock.uptimeMillis() + delayMs;
		int i = 0;
		while (i < myItems.size() && myItems.get(i).time <= time) {
			i++;
		}
		myItems.add(i, new Item(time, action));
		schedule();
	}

	public void remove(Runnable action) {
		for (int i = myItems.size() - 1; i >= 0; i--) {
			if (myItems.get(i).action == action) {
				myItems.remove(i);
			}
		}
		schedule();
	}

	public void dispose() {
		myItems.clear();
		myTimer.tickEvent.remove(onTick);
		myTimer.stop();
	}

	private void runDue() {
		long now = SystemClock.uptimeMillis();
		while (!myItems.isEmpty() && myItems.get(0).time <= now) {
			myItems.remove(0).action.run();
		}
		// The timer is restarted after its tick is over; a restart from inside the tick would
		// leave the tick's own repost pending as well.
		myController.post(() -> {
			schedule();
			return Unit.INSTANCE;
		});
	}

	private void schedule() {
		myTimer.stop();
		if (myItems.isEmpty()) return;
		myTimer.setDelay(Math.max(0, myItems.get(0).time - SystemClock.uptimeMillis()));
		myTimer.start();
	}
}
