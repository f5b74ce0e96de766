/*
 * A subclass supplies update(fraction) and may hook doStart/doStop. Something outside must call
 * tick() repeatedly while running, since nothing here schedules it. The listener list is copied
 * before each dispatch, so a listener may add or remove listeners while being notified.
 */
package rs.lib.animation;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Time-based animation: after start() each tick() maps the elapsed time to a fraction 0..1 of the
 * duration and hands it to update(); reaching 1 ends it. Listeners hear start, end, cancel and
 * repeat.
 */
public abstract class Animation {

	public static abstract class Listener {
		public void onStart(Animation animation) {
		}

		public void onEnd(Animation animation) {
		}

		public void onCancel(Animation animation) {
		}

		public void onRepeat(Animation animation) {
		}
	}

	protected long myDuration = 300;
	private long myStartTime;
	private boolean myIsRunning = false;
	private final ArrayList<Listener> myListeners = new ArrayList<Listener>();

	public void setDuration(int ms) {
		myDuration = ms;
	}

	public long getDuration() {
		return myDuration;
	}

	public void addListener(Listener listener) {
		// Adding a listener that is already present does nothing.
		if (!myListeners.contains(listener)) myListeners.add(listener);
	}

	public void removeListener(Listener listener) {
		myListeners.remove(listener);
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public void start() {
		// Restarting a running animation cancels it first, so listeners hear onCancel before the
		// new onStart.
		if (myIsRunning) cancel();
		myStartTime = now();
		myIsRunning = true;
		doStart();
		for (Listener l : copyListeners()) l.onStart(this);
		update(0);
		// A zero or negative duration finishes at once, right after update(0).
		if (myDuration <= 0) finish();
	}

	public void cancel() {
		if (!myIsRunning) return;
		myIsRunning = false;
		doStop();
		for (Listener l : copyListeners()) l.onCancel(this);
	}

	/**
	 * Advances to the current time.
	 */
	public void tick() {
		if (!myIsRunning) return;
		long elapsed = now() - myStartTime;
		// e.g. with duration 300, elapsed 150 gives update(0.5); elapsed 300 or more finishes with
		// exactly update(1).
		if (elapsed >= myDuration) {
			finish();
			return;
		}
		update((float) elapsed / myDuration);
	}

	private void finish() {
		// The final update runs while the animation still counts as running; doStop and onEnd
		// follow.
		update(1);
		myIsRunning = false;
		doStop();
		for (Listener l : copyListeners()) l.onEnd(this);
	}

	private ArrayList<Listener> copyListeners() {
		return new ArrayList<Listener>(myListeners);
	}

	protected long now() {
		return SystemClock.uptimeMillis();
	}

	protected void doStart() {
	}

	protected void doStop() {
	}

	protected abstract void update(float fraction);
}
