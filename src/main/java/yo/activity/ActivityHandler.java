package yo.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The root fragment of MainActivity. The activity forwards to it what a fragment does not get by
 * itself: new intents, back presses, post-resume and window focus.
 */
public abstract class ActivityHandler extends Fragment {
	protected View rootView;
	protected boolean disposed;
	protected boolean paused = true;

	public ActivityHandler() {
	}

	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * True while another screen covers this one or the fragment is gone.
	 */
	public boolean isBlocking() {
		return paused || disposed;
	}

	public boolean isHostBusy() {
		return isBlocking() || getActivity() == null || getActivity().isFinishing();
	}

	/**
	 * True while the screen can't take a location change of its own, as after a back-stack pop.
	 */
	public boolean isBusy() {
		return isHostBusy();
	}

	/**
	 * Called by the activity's onBackPressed; true when the press was consumed.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void onNewIntent(Intent intent) {
	}

	public void onPostResume() {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void onWindowFocusChanged2(boolean hasFocus) {
		if (disposed) {
			return;
		}
		onWindowFocusChanged(hasFocus);
	}
}
