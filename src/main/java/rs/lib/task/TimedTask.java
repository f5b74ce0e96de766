/*
 * Runs a target task and finishes with the target's outcome. If the timer ticks first, it instead
 * finishes successfully with its errors cleared and resultSignal dispatched with null. The
 * target's errors are re-dispatched through retranslateOnError and its progress is copied.
 * doFinish stops the timer, detaches the listeners, and cancels the target only if this task
 * itself was cancelled.
 */
package rs.lib.task;

import rs.lib.AppException;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Timer;

/**
 * Runs the target task and watches it with a timer. When the timer fires,
 * the errors are cleared and the task finishes successfully.
 * 
 *
 */
public class TimedTask extends Task {
	
	private Timer timer;
	private final Task target;
	public Signal resultSignal = new Signal<>();
	public boolean skipIfNotRunning = false;
	public boolean ignoreErrors = false;
	
	private EventListener<Event> errorListener = e->{
		onTargetError(e);
	};
	
	private EventListener<Event> finishListener = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event e) {
			handleTargetFinished(e);
		}
		
		public void handleTargetFinished(Event e1) {

			// A cancelled target does not finish this task; the timer still can.
			if (target.isCancelled()) return;
			
			AppException error = target.getError();
			
			if (error!=null) {
				// With ignoreErrors, a failed target counts as success.
				if (ignoreErrors) {
					done();
					return;
				}
				
				errorFinish(error);
			} else {
				done();
			}
		};
	};
	
	private EventListener<Event> progressListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			handleProgressEvent(e);
		}
		
		public void handleProgressEvent(Event e) {
			progress(target.getUnits(), target.getTotalUnits());
		}
		
	};
	
	private EventListener<Event> resetListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			handleReset(event);
		}
		
		public void handleReset(Event e) {
			
			// Clearing the stored error before done() lets a timeout end as success even after a
			// relayed error.
			myError = null;
			myErrorEvent = null;
			resultSignal.dispatch(null);
			
			done();
		}
	};
	
	public TimedTask(long time, Task target) {
		
		super();
		timer = new Timer(time, 1);
		timer.tickEvent.add(resetListener);
		
		this.target = target;
	}
	
	@Override
	protected void doStart() {
		
		if (target==null) {
			done();
			return;
		}
		
		// With skipIfNotRunning, an idle target is not started and this task finishes at once, so
		// only a target that is already running is watched.
		if (skipIfNotRunning && !target.isRunning()) {
			done();
			return;
		}
		
		target.onErrorSignal.add(errorListener);
		target.onFinishSignal.add(finishListener);
		target.onProgressSignal.add(progressListener);
		
		if (!target.isRunning()) target.start();
		
		timer.start();
		
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		
		timer.stop();
		timer.tickEvent.remove(resetListener);
		if (target==null) return;
		
		target.onErrorSignal.remove(errorListener);
		target.onFinishSignal.remove(finishListener);
		target.onProgressSignal.remove(progressListener);
		
		if (isCancelled()) {
			if (!target.isFinished()) {
				target.cancel();
			}
		}
	}

	private void onTargetError(Event e0) {
		
		TaskEvent e = (TaskEvent)e0;
		retranslateOnError(e);
	}
	
}
