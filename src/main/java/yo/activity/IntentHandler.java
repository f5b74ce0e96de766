package yo.activity;

import android.content.Intent;
import android.os.Bundle;

import rs.lib.RsSystemContext;

/**
 * Tells analytics how the main screen was opened (launcher, a location's widget or notification,
 * a link or file, a landscape notification): the launch intent once the app is ready, each later
 * intent as it arrives.
 */
public class IntentHandler {
	private MainFragment myFragment;
	private boolean myIsStarted;

	public IntentHandler(MainFragment fragment) {
		myFragment = fragment;
	}

	public void dispose() {
		myFragment = null;
	}

	public void start() {
		if (myIsStarted) {
			return;
		}
		myIsStarted = true;
		handleIntent(myFragment.getActivity().getIntent());
	}

	public void handleIntent(Intent intent) {
		if (!myIsStarted || intent == null) {
			return;
		}
		Bundle b = new Bundle();
		b.putString("source", findSource(intent));
		RsSystemContext.getInstance().analytics.logEvent("main_screen_open", b);
	}

	static String findSource(Intent intent) {
		String action = intent.getAction();
		if ("yo.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
			return "landscape_notification";
		}
		if ("firebase-notification".equals(intent.getStringExtra("origin"))) {
			return "push";
		}
		if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
			return "link";
		}
		if (intent.getStringExtra("locationId") != null) {
			return "location";
		}
		if (Intent.ACTION_MAIN.equals(action)) {
			return "launcher";
		}
		return "other";
	}
}
