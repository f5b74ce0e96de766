/*
 * Hosts one MainFragment in a FrameLayout it builds itself, and passes back presses, new intents,
 * post-resume and window focus on to it. It keeps the fields inherited from ActivityHandler in
 * step with its lifecycle: rootView with the view, paused with resume and pause, and disposed on
 * destroy. Calls that come before the fragment is added, or before the child exists, do nothing,
 * and back then reports that it was not handled.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import yo.activity.ActivityHandler;
import yo.activity.MainFragment;

/**
 * The root fragment on watches: the main screen docked full size under the TV theme, with back,
 * new intents and focus passed on to it.
 */
public class TvRootFragment extends ActivityHandler {
	/**
	 * Static, so every instance and every recreation uses the same container id, and the child
	 * lookup finds the restored fragment there.
	 */
	private static final int CONTAINER_ID = View.generateViewId();

	public TvRootFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(inflater.getContext());
		frame.setId(CONTAINER_ID);
		rootView = frame;
		return frame;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// After a recreation the child manager restores the MainFragment into the container;
		// adding one only when none is found keeps it to a single child.
		if (getChildFragmentManager().findFragmentById(CONTAINER_ID) == null) {
			// commitNow makes the child exist at once, so getMain can find it straight away.
			getChildFragmentManager().beginTransaction().add(CONTAINER_ID, new MainFragment()).commitNow();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	public void onPause() {
		// paused becomes true before super.onPause runs, and turns false only after super.onResume
		// has run.
		paused = true;
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		rootView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		disposed = true;
		super.onDestroy();
	}

	private MainFragment getMain() {
		// The child fragment manager cannot be used while the fragment is not attached, so getMain
		// returns null instead.
		if (!isAdded()) {
			return null;
		}
		return (MainFragment) getChildFragmentManager().findFragmentById(CONTAINER_ID);
	}

	@Override
	public boolean onBackPressed() {
		MainFragment main = getMain();
		return main != null && main.onBackPressed();
	}

	@Override
	public void onNewIntent(Intent intent) {
		MainFragment main = getMain();
		if (main != null) {
			main.onNewIntent(intent);
		}
	}

	@Override
	public void onPostResume() {
		MainFragment main = getMain();
		if (main != null) {
			main.onPostResume();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		MainFragment main = getMain();
		if (main != null) {
			main.onWindowFocusChanged2(hasFocus);
		}
	}
}
