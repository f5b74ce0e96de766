package rs.lib.display.render;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Frame clock of a stage; the renderer ticks it once per drawn frame.
 */
public class FrameTicker {
	public Signal<Event> onTick = new Signal<Event>();
	private long myLastTime = -1;
	private long myDelta;
	private long myFrameCount;
	private boolean myIsPaused = false;

	public FrameTicker() {
	}

	public void dispose() {
		onTick = null;
	}

	/**
	 * While paused, frames are not counted and nobody is ticked; the first tick after resuming has
	 * delta 0, so the pause is not counted as frame time.
	 */
	public void setPaused(boolean value) {
		if (myIsPaused == value) return;
		myIsPaused = value;
		myLastTime = -1;
	}

	public boolean isPaused() {
		return myIsPaused;
	}

	/**
	 * The first tick has delta 0.
	 */
	public void tick(long timeMs) {
		if (myIsPaused) return;
		myDelta = myLastTime == -1 ? 0 : timeMs - myLastTime;
		myLastTime = timeMs;
		myFrameCount++;
		if (onTick != null) onTick.dispatch(null);
	}

	public long getDelta() {
		return myDelta;
	}

	public long getFrameCount() {
		return myFrameCount;
	}
}
