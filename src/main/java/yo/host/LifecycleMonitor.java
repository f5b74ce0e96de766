/*
 * Counts the activities that are started but not yet stopped, and treats a count of zero as
 * background. onBackgroundChange is dispatched only when the count crosses zero, so an activity
 * that starts before the previous one stops raises no event.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Tells whether the app is in the background: none of its activities is started.
 */
public class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {
	public Signal<Event> onBackgroundChange = new Signal<>();

	/**
	 * Never negative, because a stop that arrives at zero is ignored.
	 */
	private int myStartedCount = 0;

	public boolean isBackground() {
		return myStartedCount == 0;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		myStartedCount++;
		// Only the step from 0 to 1 is a change: going from 1 to 2 started activities stays in the
		// foreground.
		if (myStartedCount == 1) {
			onBackgroundChange.dispatch(new Event(Event.CHANGE));
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// A stop with no counted start is dropped, so the count can't go below zero and trigger a
		// false change.
		if (myStartedCount == 0) {
			return;
		}
		myStartedCount--;
		if (myStartedCount == 0) {
			onBackgroundChange.dispatch(new Event(Event.CHANGE));
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
