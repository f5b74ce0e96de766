/*
 * Delays a target task with a Timer and mirrors the target's outcome. doStart starts the timer,
 * and its tick attaches progress and finish listeners to the target and starts it unless it is
 * already running. The finish listener cancels, fails or completes this task to match the target.
 * doFinish stops the timer and detaches both listeners; doDispose detaches the tick listener.
 */
package rs.lib.task;

import rs.lib.AppException;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Waits for the delay, then starts the target and finishes when it does, with its error unless
 * failTolerant is set.
 */
public class DelayedTask extends Task {
	/**
	 * When set, a failed target still finishes this task successfully.
	 */
	public boolean failTolerant = false;

	private Task myTarget;
	private final Timer myTimer;

	private EventListener<Event> onTimerTick = e -> startTarget();

	private EventListener<Event> onTargetProgress = e -> progress(myTarget.getUnits(), myTarget.getTotalUnits());

	private EventListener<Event> onTargetFinish = e -> {
		// A target finish that arrives after this task has stopped is ignored.
		if (!isRunning()) return;
		if (myTarget.isCancelled()) {
			cancel();
			return;
		}
		AppException error = myTarget.getError();
		// For a target error with failTolerant false, this task ends with errorFinish(error); with
		// true, it ends with done().
		if (error != null && !failTolerant) {
			errorFinish(error);
			return;
		}
		done();
	};

	public DelayedTask(long delayMs, Task target) {
		myTarget = target;
		myTimer = new Timer(delayMs, 1);
		myTimer.tickEvent.add(onTimerTick);
	}

	public Task getTarget() {
		return myTarget;
	}

	@Override
	protected void doStart() {
		myTimer.start();
	}

	private void startTarget() {
		// A tick that arrives after cancellation starts nothing.
		if (!isRunning()) return;
		if (myTarget.isFinished()) {
			// A target that already finished is judged at once; the listener never reads its
			// event, so null is passed.
			onTargetFinish.onEvent(null);
			return;
		}
		myTarget.onProgressSignal.add(onTargetProgress);
		myTarget.onFinishSignal.add(onTargetFinish);
		// A target that is already running is only listened to, never started twice.
		if (!myTarget.isRunning()) myTarget.start();
	}

	@Override
	protected void doCancel() {
		if (myTarget.isRunning()) myTarget.cancel();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		// Detaching here means a later run of the target no longer reaches this task.
		myTimer.stop();
		myTarget.onProgressSignal.remove(onTargetProgress);
		myTarget.onFinishSignal.remove(onTargetFinish);
	}

	@Override
	protected void doDispose() {
		myTimer.tickEvent.remove(onTimerTick);
	}
}
