/*
 * Fires tickEvent repeatedly, or a set number of times, on the Controller of the thread that built
 * the timer. start posts tickTask after the delay. Each tick counts itself, stops the timer once
 * the repeat limit is reached, and dispatches. It then posts the next tick unless a listener
 * stopped or restarted the timer. startCount lets the tick detect that a restart already queued a
 * newer tick.
 */
package rs.lib.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;

public class Timer {

	public int priority = 0;
	public String label;
	public Signal<Event> tickEvent = new Signal<Event>();
	/**
	 * The same signal as tickEvent.
	 */
	public Signal<Event> onTick = tickEvent;
	private int repeatLimit = 0;
	private int currentRepeat;
	private boolean running = false;
	private long delay;
	private long startTime = 0;
	private int startCount = 0;
	private Controller threadController;

	private Function0<Unit> tickTask = new Function0<Unit> () {
		@Override
		public Unit invoke() {

			// When the controller reports stopped, the tick is processed now; otherwise the task
			// is requeued for the next frame and tried again.
			if (threadController.isStopped()) {
				processTick();
			} else {
				threadController.callOnNextFrame(tickTask);
			}
			
			return null;
		}
		
		private void processTick() {
			if (!running) {
				return;
			}
			
			currentRepeat++;
			// A limit of 0 repeats forever. With a limit of 3, the third tick stops the timer but
			// still dispatches, and it is not reposted.
			if (repeatLimit != 0 && currentRepeat >= repeatLimit) {
				Timer.this.stop();
			}
			
			int starts = startCount;
			tickEvent.dispatch(null);
			
			// a listener may have stopped the timer, or restarted it (start() posted the next tick)
			if (!running || starts != startCount) {
				return;
			}
			
			threadController.callLaterAfter(tickTask, delay);
		}
	};
	
	private static int instanceCount = 0;
	
	public Timer(long duration) {
		this(duration, 0);
	}
	
	public Timer(long delay, int repeatLimit) {
		super();

		// priority is this timer's creation index.
		priority = instanceCount;
		instanceCount++;
		
		// Construction throws on a thread with no current controller.
		threadController = ControllerRegistry.instance.getCurrent();
		if (threadController == null) {
			throw new RuntimeException("threadController is null, current thread=" + Thread.currentThread());
		}
		
		if (delay > Long.MAX_VALUE) {
			Logger.logSevere("Timer(), delay is too big, value=" + delay + ", shrinked");
			delay = Long.MAX_VALUE;
		}
		
		this.running = false;
		this.delay = delay;
		this.repeatLimit = repeatLimit;
	}

	public void start() {
		if (running) return;
		if (repeatLimit != 0) {
			currentRepeat = 0;
		}
		
		this.running = true;
		startCount++;
		startTime = System.currentTimeMillis();
		
		threadController.callLaterAfter(tickTask, delay);
	}

	public void stop() {
		if (!running) return;
		
		this.running = false;
		// Cancels the pending tick, so no dispatch follows a stop.
		threadController.cancelCallLater(tickTask);
		currentRepeat = 0;
	}

	/**
	 * Stops the timer and clears the repeat count, so the next start counts from zero.
	 */
	public void reset() {
		stop();
		currentRepeat = 0;
	}

	public void cancel() {
		stop();
	}
	
	public void setRunning(boolean v) {
		if (running == v) return;
		if (v) {
			start();
		} else {
			stop();
		}
	}
	
	public void setDelay(long delay) {
		if (this.delay == delay)
			return;
		
		if (delay > Long.MAX_VALUE) {
			Logger.logSevere("Timer.setDelay(), delay is too big, value=" + delay + ", shrinked");
			delay = Long.MAX_VALUE;
		}
		
		// A running timer is restarted so the new delay counts from now; this also zeroes the
		// repeat count and resets startTime.
		if (running) {
			stop();
			this.delay = delay;
			start();
		} else {
			this.delay = delay;
		}
	}
	
	public long getDelay() {
		return this.delay;
	}
	
	public void setRepeatLimit(int value) {
		repeatLimit = value;
	}
	
	public int getCurrentRepeat() {
		return this.currentRepeat;
	}
	
	public boolean isRunning() {
		return this.running;
	}
	
	public long getElapsedTime() {
		// Measured from the last start, and it keeps growing after a stop.
		long t = System.currentTimeMillis() - startTime;
		return t;
	}
}
