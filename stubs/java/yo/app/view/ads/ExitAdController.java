// Stand-in for the app's exit dialog with an ad (ad network SDK, not rebuilt here): with no ad to
// show, leaving by back just closes the screen, as the dialog's exit button would.
package yo.app.view.ads;

import android.app.Activity;

import yo.activity.MainFragment;

public class ExitAdController {
	private MainFragment myFragment;
	private boolean myIsStarted;

	public ExitAdController(MainFragment fragment) {
		myFragment = fragment;
	}

	public void start() {
		myIsStarted = true;
	}

	public void dispose() {
		myIsStarted = false;
		myFragment = null;
	}

	public void openDialog() {
		if (!myIsStarted || myFragment == null) {
			return;
		}
		Activity activity = myFragment.getActivity();
		if (activity != null) {
			activity.finish();
		}
	}
}
