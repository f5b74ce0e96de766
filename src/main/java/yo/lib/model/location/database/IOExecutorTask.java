package yo.lib.model.location.database;

import rs.lib.AppException;
import rs.lib.task.Task;

/**
 * A task whose work, doRun(), runs on the IOExecutor thread; the task finishes on the thread that
 * started it. An exception thrown by doRun() finishes the task with an error.
 */
public abstract class IOExecutorTask<T> extends Task {
	private T myResult;

	@Override
	protected void doStart() {
		IOExecutor.geti().getExecutor().execute(() -> {
			RuntimeException error = null;
			try {
				doRun();
			} catch (RuntimeException e) {
				error = e;
			}
			final RuntimeException runError = error;
			myThreadController.post(() -> {
				if (myIsCancelled || myIsFinished) return null;
				if (runError != null) {
					errorFinish(new AppException(runError));
					return null;
				}
				done();
				return null;
			});
		});
	}

	protected abstract void doRun();

	public T getResult() {
		return myResult;
	}

	public void setResult(T result) {
		myResult = result;
	}
}
