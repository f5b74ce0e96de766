package yo.activity.guide;

import android.content.Context;

/**
 * A guide shown over the main screen. start() runs launch(), which by default runs doStart();
 * stop() ends the guide and finish() runs doFinish() once. complete() ends it as done.
 */
public abstract class Guide extends GuideStateWatcher {
	public boolean fromNotification = false;
	public boolean fromIntent = false;
	public boolean isStartup = false;
	public boolean instant = false;
	public boolean disposed = false;
	public StringBuilder debugLog = new StringBuilder();

	private boolean myIsComplete = false;

	public Guide(GuideHost host) {
		super(host);
	}

	public final void dispose() {
		if (disposed) {
			return;
		}
		disposed = true;
		if (started && !finished) {
			abort();
		}
		doDispose();
	}

	protected void launch() {
		doStart();
	}

	protected void doStart() {
	}

	protected void doFinish() {
	}

	protected void doDispose() {
	}

	@Override
	protected void onStart() {
		debugLog.append("start, fromNotification=" + fromNotification + ", fromIntent=" + fromIntent + "\n");
		launch();
	}

	@Override
	protected void onFinish() {
		debugLog.append("finish, aborted=" + aborted + ", complete=" + myIsComplete + "\n");
		doFinish();
	}

	/**
	 * The user went through the guide to its end.
	 */
	public void complete() {
		if (finished) {
			return;
		}
		myIsComplete = true;
		stop();
	}

	public void finishGuide() {
		if (finished) {
			return;
		}
		stop();
	}

	/**
	 * Ends the guide from outside, complete when the user finished its last step.
	 */
	public void finish(boolean complete) {
		if (complete) {
			complete();
		} else {
			finishGuide();
		}
	}

	public boolean isActive() {
		return started && !finished;
	}

	public boolean isComplete() {
		return myIsComplete;
	}

	protected Context getContext() {
		return getHost().getContext();
	}
}
