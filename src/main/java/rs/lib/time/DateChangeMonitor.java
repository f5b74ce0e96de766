package rs.lib.time;

import kotlin.Unit;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

/**
 * Dispatches onChange when the local day of a moment changes: when the moment is moved to another
 * day, or when a live moment passes local midnight.
 */
public class DateChangeMonitor {
	private static final long DAY_MS = 24 * 3600 * 1000L;

	public Signal<Event> onChange = new Signal<Event>();

	private Moment myMoment;
	private long myDayStart;
	private Timer myMidnightTimer;
	private boolean myIsDisposed = false;

	private EventListener<Event> onMomentChange = e -> check();
	/**
	 * The check (which restarts the timer) runs after the tick is over; a restart from inside the
	 * tick would leave the tick's own repost pending as well.
	 */
	private EventListener<Event> onMidnight = e -> ControllerRegistry.instance.getCurrent().post(() -> {
		check();
		return Unit.INSTANCE;
	});

	public DateChangeMonitor(Moment moment) {
		myMoment = moment;
		myDayStart = moment.getLocalDayStart();
		moment.onChange.add(onMomentChange);
		myMidnightTimer = new Timer(DAY_MS, 1);
		myMidnightTimer.tickEvent.add(onMidnight);
		scheduleMidnight();
	}

	public void dispose() {
		myIsDisposed = true;
		myMoment.onChange.remove(onMomentChange);
		myMidnightTimer.tickEvent.remove(onMidnight);
		myMidnightTimer.stop();
		onChange.removeAll();
	}

	private void check() {
		if (myIsDisposed) return;
		scheduleMidnight();
		long dayStart = myMoment.getLocalDayStart();
		if (dayStart == myDayStart) return;
		myDayStart = dayStart;
		onChange.dispatch(new Event(Event.CHANGE));
	}

	/**
	 * Only a live moment can pass midnight by itself.
	 */
	private void scheduleMidnight() {
		myMidnightTimer.stop();
		if (!myMoment.isLive()) return;
		long local = myMoment.getLocalTime();
		long delay = myMoment.getLocalDayStart() + DAY_MS - local;
		myMidnightTimer.setDelay(delay + 1000);
		myMidnightTimer.start();
	}
}
