package yo.app;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import rs.lib.event.Signal;

/**
 * Starts a child activity for a result under one request code and gives the result to onResult.
 */
public class ActivityLauncher {
	public static class Result {
		public boolean success;
		public Intent data;
		public Object[] args;

		public Result(boolean success, Intent data, Object[] args) {
			this.success = success;
			this.data = data;
			this.args = args;
		}
	}

	public Signal<Result> onResult = new Signal<>();
	private final int myRequestCode;
	private boolean myIsLaunched;

	public ActivityLauncher(int requestCode) {
		myRequestCode = requestCode;
	}

	public void launch(Fragment fragment, Intent intent) {
		myIsLaunched = true;
		fragment.startActivityForResult(intent, myRequestCode);
	}

	/**
	 * True when the result answers this launcher's launch; then it goes to onResult.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != myRequestCode || !myIsLaunched) {
			return false;
		}
		myIsLaunched = false;
		onResult.dispatch(new Result(resultCode == Activity.RESULT_OK, data, new Object[]{Boolean.TRUE}));
		return true;
	}
}
