package rs.lib.task;

/**
 * A task that leaves a result for its finish listeners.
 */
public abstract class ResultTask<T> extends Task {
	private T myResult;

	public T getResult() {
		return myResult;
	}

	public void setResult(T value) {
		myResult = value;
	}
}
