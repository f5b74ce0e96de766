package rs.lib.task;

/**
 * Runs doRun() on the task's thread when started and finishes right after it.
 */
public abstract class SimpleTask<T> extends Task {
	private T myResult;

	protected abstract void doRun();

	@Override
	protected void doStart() {
		doRun();
		if (isRunning()) {
			done();
		}
	}

	public T getResult() {
		return myResult;
	}

	public void setResult(T value) {
		myResult = value;
	}
}
