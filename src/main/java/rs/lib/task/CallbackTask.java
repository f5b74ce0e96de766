/*
 * Task that hands its start to a caller-supplied StartCallback, passing itself; with a null
 * callback doStart() does nothing.
 */
package rs.lib.task;

public class CallbackTask extends Task {

	public CallbackTask() {
		this(null);
	}

	public CallbackTask(StartCallback callback) {
		this.callback = callback;
	}

	public interface StartCallback {
		void onStart(CallbackTask task);
	}

	public StartCallback callback;

	@Override
	protected void doStart() {
		if (callback != null) {
			callback.onStart(this);
		}
	}
}
