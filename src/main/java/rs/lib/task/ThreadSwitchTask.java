/*
 * Runs a target task through another thread's controller while this task lives on its own
 * controller. Each of the target's start, progress, error and finish signals is passed back to
 * this task with callLater. The target is given up front, built by a TaskFactory on the target
 * thread at start, or replaced by a Runnable that runs there. doStart hops to the target thread,
 * and startTarget attaches the four listeners and starts the target. The finish listener then ends
 * this task the same way the target ended, and doFinish clears targetThreadController and detaches
 * the listeners a frame later.
 */
package rs.lib.task;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.core.deferred.Controller;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * A wrapper task that takes a target task and runs it in the specified thread controller. 
 *
 */
public class ThreadSwitchTask extends Task {

	private Task target;
	private TaskFactory builder;
	private Controller targetThreadController;

	/**
	 * Follows a new start of the target: if this task has finished but still holds a target
	 * controller, it starts itself again on its own thread.
	 */
	private EventListener<Event> startListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {

			// Signals that arrive while this task's controller is paused are dropped, not queued.
			if (myThreadController.isPaused()) return;

			myThreadController.callLater(()->restartIfFinished());
		}

		private Unit restartIfFinished() {

			if (!myIsFinished) return null;
			// A start of the target that comes after this task has finished and let go of the
			// target's thread (its listeners not detached yet) is not followed.
			if (targetThreadController == null) return null;
			if (!myIsRunning) start();

			return null;

		}
	};

	private EventListener<Event> progressListener = e->{

		onProgressEvent(e);

	};

	private EventListener<Event> errorListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {

			TaskEvent taskEvent = (TaskEvent)event;

			if (myThreadController.isPaused())
				return;

			// Marks the original event as awaiting an asynchronous answer; completeError settles
			// it later on the target thread.
			taskEvent.pendingAsyncResponseCount++;

			myThreadController.callLater(()->handleError(taskEvent));
		}

		private Unit handleError(final TaskEvent taskEvent) {
			// The target's error is dispatched again as a new event owned by this task, on this
			// task's thread, with myError and myErrorEvent set first so listeners see them.
			final TaskEvent newErrorEvent = new TaskEvent("error");
			newErrorEvent.setTarget(ThreadSwitchTask.this);
			myError = target.getError();
			myErrorEvent = newErrorEvent;
			newErrorEvent.onComplete = ()->finishError(newErrorEvent, taskEvent);
			newErrorEvent.retryCallback = (boolean success, boolean retry) -> resolveRetry(taskEvent, success, retry);
			onErrorSignal.dispatch(newErrorEvent);
			return null;
		}

		// Passes the handled state of the retranslated event back to the original event
		private void finishError(TaskEvent newErrorEvent, TaskEvent task) {
			boolean isTaskHandled = newErrorEvent.isHandled();
            // The original event belongs to the target, so its handled flag and pending count are
            // updated on the target's thread.
            target.getThreadController().callLater(()->completeError(isTaskHandled, task));
		}

        private static Unit completeError(boolean isTaskHandled, TaskEvent task) {
            if (isTaskHandled)
                task.markHandled();

            task.decrementPendingAsyncResponseCount();
            return null;
        }

        private void resolveRetry(TaskEvent task, boolean success, boolean retry) {
			// A successful retry clears the relayed error before the target's own retry callback
			// runs.
			if (success)
				myError = null;

			target.getThreadController().callLater(()->invokeRetry(task, success, retry));
		}

        private static Unit invokeRetry(TaskEvent task, boolean success, boolean retry) {
            task.retryCallback.call(success, retry);
            return null;
        }
    };

	private EventListener<Event> finishListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {

			if (myThreadController.isPaused()) return;

			myThreadController.callLater(()->handleFinish());
		}

		private Unit handleFinish() {

			// A finish that arrives after this task stopped running is ignored.
			if (!myIsRunning) return null;

			if (target.isCancelled()) {
				cancel();
				return null;
			}

			AppException error = target.getError();

			if (error!=null) {

				errorFinish(error);
				return null;

			} 

			done();
			return null;
		}
	};

	public boolean autoStart = true;
	/**
	 * Set only by the Runnable constructor; in that mode there is no target and the task finishes
	 * one frame after the Runnable runs.
	 */
	private Runnable preRunAction = null;

	public ThreadSwitchTask(Task target, String taskName) {

		this(target);
		this.myName = taskName;
	}

	public ThreadSwitchTask(Task target) {

		super();

		if (target == null) throw new RuntimeException("target is null");

		this.target = target;
		// The controller is read at construction, so the target must already have one.
		targetThreadController = this.target.getThreadController();

		if (targetThreadController==null) throw new IllegalStateException("myTargetThreadController is null");
	}

	public ThreadSwitchTask(Controller targetThreadController, Runnable preRunAction) {

		super();

		this.targetThreadController = targetThreadController;

		if (this.targetThreadController==null) throw new IllegalStateException("myTargetThreadController is null");

		this.preRunAction = preRunAction;
	}

	public ThreadSwitchTask(Controller targetThreadController, TaskFactory builder) {

		super();

		this.targetThreadController = targetThreadController;
		this.builder = builder;

		// Unlike the other constructors, a missing controller is only logged here, and doStart
		// then throws.
		if (this.targetThreadController==null) Logger.logSevere("myTargetThreadController is null");
	}

	@Override
	protected void doStart() {

		if (targetThreadController == null) {

			// Records this task's running and finished flags in crash reports before failing.
			Crashlytics.setBool("running", myIsRunning);
			Crashlytics.setBool("finished", myIsFinished);

			throw new IllegalStateException("myTargetThreadController is null");
		}

		// All work on the target, including building it, happens on the target's thread.
		targetThreadController.callLater(()->startTarget());
	}

	private Unit startTarget() {

		// If this task's controller was paused while the hop was queued, the start becomes a
		// cancel.
		if (myThreadController.isPaused()) {

			cancel();
			return null;
		}

		if (myIsCancelled) return null;

		if (preRunAction!=null) {

			preRunAction.run();
			// Completion is reported from this task's thread one frame later, and only if the task
			// is still running.
			myThreadController.callOnNextFrame(()->doneIfRunning());

			return null;
		} 

		if (builder!=null) {

			// A builder can build only once, so a second start after a build throws.
			if (target != null)
				throw new IllegalStateException("myTarget is not null");

			target = builder.build();

		}

		// A finished target sends no more signals, so its outcome is read directly on this task's
		// thread.
		if (target.isFinished()) {

			myThreadController.callOnNextFrame(()->checkTargetFinished());
			return null;
		}

		// The listeners are added before start() so that none of the target's signals are missed.
		target.onStartSignal.add(startListener);
		target.onProgressSignal.add(progressListener);
		target.onErrorSignal.add(errorListener);
		target.onFinishSignal.add(finishListener);

		if (!target.isRunning()) target.start();

		return null;
	}

	private Unit doneIfRunning() {

		if (!myIsRunning) {
			return null;
		}

		done();

		return null;
	}

	private Unit checkTargetFinished() {

		if (!myIsRunning) return null;

		if (target.isCancelled()) {

			cancel();
			return null;

		}

		AppException error = target.getError();

		if (error!=null) {

			errorFinish(error);

		} else {

			done();

		}

		return null;
	}

	@Override
	protected void doCancel() {

		// In the Runnable mode, or before a builder has run, there is no target to cancel.
		if (target == null) return;

		targetThreadController.callLater(()->cancelTarget());
	}

	private Unit cancelTarget() {

		if (!target.isRunning()) return null;

		target.cancel();

		return null;
	}

	@Override
	protected void doFinish(TaskEvent e) {

		if (targetThreadController==null) throw new RuntimeException("myTargetThreadController is null, myTarget=" + target);

		// Listeners are removed a frame later on the target thread. Clearing the controller now
		// makes restartIfFinished ignore late start events and makes a second doFinish throw.
		targetThreadController.callOnNextFrame(()->detachListeners());
		targetThreadController = null;
	}

	private Unit detachListeners() {

		if (target==null) return null;

		target.onStartSignal.remove(startListener);
		target.onProgressSignal.remove(progressListener);
		target.onErrorSignal.remove(errorListener);
		target.onFinishSignal.remove(finishListener);

		return null;
	}

	private void onProgressEvent(Event e0) {

		final TaskEvent e = (TaskEvent)e0;

		if (myThreadController.isPaused()) return;

		myThreadController.callLater(()->handleProgress(e));
	}

	private Unit handleProgress(TaskEvent e) {

		if (!myIsRunning) return null;

		// Copies the target's units and total into this task's own progress.
		progress(e.units, e.totalUnits);

		return null;
	}

	/**
	 * @return the target
	 */
	public Task getTarget() {
		return target;
	}

	/**
	 * Same value as getTarget and getResult: null in the Runnable mode, and with a builder until
	 * startTarget has built the target.
	 */
	public Task getTask() {
		return target;
	}

	/**
	 * The task that ran on the target thread, also when a builder made it.
	 */
	public Task getResult() {
		return target;
	}
}
