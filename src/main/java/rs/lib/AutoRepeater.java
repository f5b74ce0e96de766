/*
 * Re-runs a callback after growing back-off delays. Each scheduleNextRetry arms the timer with the
 * delay for the current retry count and then bumps the count, and the timer's tick runs the
 * callback. reset, undoRetry and setActive adjust the count and the timer, and stop detaches for
 * good.
 */
package rs.lib;

import static rs.lib.Logger.logDebug;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class AutoRepeater {
	private static int[] DELAYS_SECONDS = new int[] { 1, 5, 10, 60, 300, 900, 1800 };
	public String name;
	private Timer timer;
	private Runnable callback;
	private int retryCount = 0;
	private int[] activeDelays;
	/**
	 * Kept in a field so stop can remove the same listener instance the constructor added.
	 */
	private EventListener<Event> listener = event -> this.onRetryTick(event);

	private boolean active = false;

	public AutoRepeater (Runnable callback) {
		this.callback = callback;
		this.timer = new Timer(1000, 1);
		this.timer.tickEvent.add(this.listener);
		this.activeDelays = DELAYS_SECONDS;
	}

	public void stop () {
		this.timer.stop();
		this.timer.tickEvent.remove(this.listener);
		this.callback = null;
	}


	public void scheduleNextRetry () {
		// Retry counts 0 to 6 wait 1, 5, 10, 60, 300, 900 and 1800 seconds; from the seventh retry
		// on, the last entry, 1800 seconds, repeats.
		long ms = this.computeDelayMs(this.retryCount);
		this.retryCount++;
		this.timer.cancel();
		this.timer.setDelay(ms);
		logDebug("AutoRepeater.scheduleNextRetry(), myTimer.start(), ms=" + ms + ", name=" + this.name);
		this.timer.start();
	}

	private long computeDelayMs (int i ) {
		int[] delays = this.activeDelays;
		long ms = delays[delays.length - 1] * 1000;
		if (i < delays.length) {
			ms = delays[this.retryCount] * 1000;
		}

		return ms;
	}

	private void onRetryTick (Event e) {
		logDebug("AutoRepeater.onRetryTick(), name=" + this.name);
		this.runCallback();
	}

	private void runCallback () {
		this.callback.run();
	}

	public void reset () {
		this.retryCount = 0;
		this.timer.cancel();
	}

	public boolean hasRetries () {
		return this.retryCount != 0;
	}

	public boolean isTimerRunning () {
		return this.timer.isRunning();
	}


	/**
	 * Takes back the last retry while its timer is still pending.
	 */
	public void undoRetry () {
		if (this.timer.isRunning()) {
			this.retryCount--;
			this.timer.cancel();
		}

	}

	public void setActive (boolean value) {
		if (this.active == value) {
			return;
		}

		this.active = value;
		int count = this.retryCount;
		if (count == 0) {
			return;
		}
		if (!this.active) {
			this.timer.stop();
			return;
		}

		// Resuming reuses the delay for the current count without bumping it: after one retry of 1
		// s, pausing and resuming waits 5 s.
		long ms = this.computeDelayMs(count);
		logDebug("AutoRepeater.start(), intervalMs=" + ms + ", name=" + this.name);
		this.timer.cancel();
		this.timer.setDelay(ms);
		this.timer.start();
	}


}
