package rs.lib.time;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Frame clock: its owner calls tick() each frame with the current time (ms); listeners of onTick
 * (also named signal) read the time and the step since the previous tick. A disabled ticker
 * dispatches nothing.
 */
public class Ticker {
	public Signal<Event> onTick = new Signal<Event>();
	public Signal<Event> signal = onTick;
	public long currentTime;
	/**
	 * Ms since the previous tick, 0 on the first one; elapsedMs is the same step.
	 */
	public long deltaMs;
	public long elapsedMs;

	private boolean myIsEnabled = true;
	private boolean myHasTicked = false;

	public void tick(long time) {
		deltaMs = myHasTicked ? Math.max(0, time - currentTime) : 0;
		elapsedMs = deltaMs;
		currentTime = time;
		myHasTicked = true;
		if (!myIsEnabled) return;
		onTick.dispatch(null);
	}

	/**
	 * A re-enabled ticker counts its next step from the next tick.
	 */
	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		if (value) myHasTicked = false;
	}
}
