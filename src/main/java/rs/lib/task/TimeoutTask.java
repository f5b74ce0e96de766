package rs.lib.task;

import rs.lib.AppException;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

/**
 * Runs the target and waits for it at most the given time. When the time is out, onTimeoutSignal
 * is dispatched and this task finishes, leaving the target running. A null target finishes at once.
 */
public class TimeoutTask extends Task {
	public Signal<Event> onTimeoutSignal = new Signal<>();
	/**
	 * When off, the task simply waits for the target.
	 */
	public boolean timeoutEnabled = true;

	private Task myTarget;
	private final Timer myTimer;

	private EventListener<Event> onTimeout = e -> {
		if (!isRunning()) return;
		TaskEvent event = new TaskEvent("timeout");
		event.setTarget(this);
		onTimeoutSignal.dispatch(event);
		if (isRunning()) done();
	};

	private EventListener<Event> onTargetProgress = e -> progress(myTarget.getUnits(), myTarget.getTotalUnits());

	private EventListener<Event> onTargetError = e -> retranslateOnError((TaskEvent) e);

	private EventListener<Event> onTargetFinish = e -> targetFinished();

	public TimeoutTask(long timeoutMs, Task target) {
		myTarget = target;
		myTimer = new Timer(timeoutMs, 1);
		myTimer.tickEvent.add(onTimeout);
	}

	@Override
	protected void doStart() {
		if (myTarget == null) {
			done();
			return;
		}
		if (myTarget.isFinished()) {
			targetFinished();
			return;
		}
		myTarget.onProgressSignal.add(onTargetProgress);
		myTarget.onErrorSignal.add(onTargetError);
		myTarget.onFinishSignal.add(onTargetFinish);
		if (timeoutEnabled) myTimer.start();
		if (!myTarget.isRunning()) myTarget.start();
	}

	private void targetFinished() {
		if (!isRunning()) return;
		if (myTarget.isCancelled()) {
			cancel();
			return;
		}
		AppException error = myTarget.getError();
		if (error != null) {
			errorFinish(error);
			return;
		}
		done();
	}

	@Override
	protected void doCancel() {
		if (myTarget != null && myTarget.isRunning()) myTarget.cancel();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		myTimer.stop();
		if (myTarget == null) return;
		myTarget.onProgressSignal.remove(onTargetProgress);
		myTarget.onErrorSignal.remove(onTargetError);
		myTarget.onFinishSignal.remove(onTargetFinish);
	}

	@Override
	protected void doDispose() {
		myTimer.tickEvent.remove(onTimeout);
	}
}
