package yo.app;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import rs.lib.event.Signal;

/**
 * Starts the main screen's child activities for a result. The result goes to onResult and
 * resultSignal, whose listeners subscribe once per launch; its first argument tells whether it
 * ends the blocking begun at launch.
 */
public class ActivityResultHandler {
	public static final int REQUEST_CODE = 1000;

	public static class Result {
		public int resultCode;
		public Intent data;
		public Object[] args;

		public Result(int resultCode, Intent data, Object[] args) {
			this.resultCode = resultCode;
			this.data = data;
			this.args = args;
		}
	}

	public static class ActivityResultEvent {
		public int requestCode;
		public Object[] extras;
		public Intent data;

		public ActivityResultEvent(int requestCode, Object[] extras, Intent data) {
			this.requestCode = requestCode;
			this.extras = extras;
			this.data = data;
		}
	}

	public Signal<Result> onResult = new Signal<>();
	public Signal<ActivityResultEvent> resultSignal = new Signal<>();
	private int myPendingCount;
	private boolean myIsDisposed;

	public ActivityResultHandler() {
	}

	public void dispose() {
		myIsDisposed = true;
		onResult.removeAll();
		resultSignal.removeAll();
	}

	public void launch(Fragment fragment, Intent intent) {
		myPendingCount++;
		fragment.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * True when the result answers a launch of this handler.
	 */
	public boolean handleResult(int requestCode, int resultCode, Intent data, Boolean fromActivityResult) {
		if (myIsDisposed || requestCode != REQUEST_CODE || myPendingCount == 0) {
			return false;
		}
		myPendingCount--;
		Object[] args = new Object[]{fromActivityResult};
		onResult.dispatch(new Result(resultCode, data, args));
		resultSignal.dispatch(new ActivityResultEvent(requestCode, args, data));
		return true;
	}
}
