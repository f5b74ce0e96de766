/*
 * Runs the subclass's doRun() on the Executor given to setExecutor(), which must be set before
 * start, then schedules done() on the task's thread controller for the next frame.
 */
package rs.lib.task;

import java.util.concurrent.Executor;

/**
 * Runs doRun() on the executor, then finishes on the task's thread.
 */
public abstract class BackgroundTask<T> extends Task {

	public Runnable onExecute = () -> {
		doRun();
		myThreadController.callOnNextFrame(() -> {
			done();
			return null;
		});
	};

	private Executor myExecutor;
	private T myResult;

	@Override
	protected void doStart() {
		myExecutor.execute(onExecute);
	}

	protected abstract void doRun();

	public void setExecutor(Executor value) {
		myExecutor = value;
	}

	public T getResult() {
		return myResult;
	}

	public void setResult(T value) {
		myResult = value;
	}
}
