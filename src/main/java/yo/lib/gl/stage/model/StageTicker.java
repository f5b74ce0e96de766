package yo.lib.gl.stage.model;

import rs.lib.time.Ticker;

/**
 * Frame clock of the stage model: besides the time, each tick tells how long the frame took.
 * While disabled (the stage paused) ticks are ignored, and the first tick after it counts no time.
 */
public class StageTicker extends Ticker {
	/**
	 * A frame counts at most this long for animations, so they do not jump after a stall.
	 */
	public static final long MAX_DELTA_MS = 100;

	/**
	 * Time of the last frame, capped by MAX_DELTA_MS.
	 */
	public long deltaMs = 0;

	/**
	 * Time of the last frame as it passed.
	 */
	public long elapsedMs = 0;

	private boolean myIsEnabled = true;
	private long myLastTime = -1;

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		myLastTime = -1;
	}

	public boolean isEnabled() {
		return myIsEnabled;
	}

	@Override
	public void tick(long time) {
		if (!myIsEnabled) return;
		elapsedMs = myLastTime == -1 ? 0 : Math.max(0, time - myLastTime);
		deltaMs = Math.min(elapsedMs, MAX_DELTA_MS);
		myLastTime = time;
		super.tick(time);
	}
}
