package rs.lib.time;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Frame clock: its owner calls tick() each frame, listeners of onTick (also named signal) read
 * currentTime.
 */
public class Ticker {
	public Signal<Event> onTick = new Signal<Event>();
	public Signal<Event> signal = onTick;
	public long currentTime;

	public void tick(long time) {
		currentTime = time;
		onTick.dispatch(null);
	}
}
