/*
 * Base lifecycle for guides. start subscribes to activity pause and resume, screen layout,
 * controller resume and native window open and close signals, records whether the guide can show,
 * then calls onStart. stop removes the same listeners, calls onStop, dispatches a null event on
 * events and then calls finish. finish runs once, aborting first if still started, then calls
 * onFinish. refreshState turns changes of canShowGuide into onActivate or onDeactivate, and
 * subclasses override the empty hooks.
 */
package yo.activity.guide;

import kotlin.Unit;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.App;
import yo.app.controller.AppViewController;

public class GuideStateWatcher {
	protected boolean started;
	protected boolean aborted;
	protected boolean finished;
	/**
	 * Listener names do not match their sources: landscapeListener is attached to pause,
	 * settingsListener to resume, weatherListener to controller resume, locationListener to native
	 * window open, modeListener to native window close.
	 */
	private EventListener<Event> landscapeListener = event -> onLandscapeChanged(event);
	private EventListener<Event> settingsListener = event -> onSettingsChanged(event);
	private EventListener<Event> weatherListener = event -> onWeatherChanged(event);
	private EventListener<Event> locationListener = event -> onLocationChanged(event);
	private EventListener<Event> modeListener = event -> onModeChanged(event);
	private EventListener<Event> viewModelListener = event -> onAppStateChanged(event);

	public Signal events;

	public GuideStateWatcher(GuideHost host) {
		this.events = new Signal<>();
		this.host = host;
	}

	protected boolean active = false;
	protected final GuideHost host;

	public final void start() {
		AppViewController controller = getApp().getController();
		started = true;
		getMainActivity().pauseEvent.add(landscapeListener);
		getMainActivity().resumeEvent.add(settingsListener);
		getHost().getAppController().getView().screen.getOnAfterLayout().add(viewModelListener);
		controller.resumedEvent.add(weatherListener);
		getApp().onNativeWindowOpen.add((EventListener) locationListener);
		getApp().onNativeWindowClose.add((EventListener) modeListener);
		// active is set before onStart so refreshState fires a hook only when the result later
		// changes.
		active = canShowGuide();
		onStart();
	}

	public void stop() {
		App app = getApp();
		// Without an app controller the stop is logged and skipped entirely: listeners stay
		// attached and finish is not reached.
		if (app == null) {
			com.crashlytics.android.Crashlytics.logException(new IllegalStateException("app is null, skipped"));
			return;
		}
		AppViewController controller = app.getController();
		started = false;
		getMainActivity().pauseEvent.remove(landscapeListener);
		getMainActivity().resumeEvent.remove(settingsListener);
		getHost().getAppController().getView().screen.getOnAfterLayout().remove(viewModelListener);
		controller.resumedEvent.remove(weatherListener);
		getApp().onNativeWindowOpen.remove((EventListener) locationListener);
		getApp().onNativeWindowClose.remove((EventListener) modeListener);
		// onStop runs before events are dispatched, so subclass cleanup happens first. Because
		// started is already false, the finish call below does not abort a second time.
		onStop();
		events.dispatch(null);
		finish();
	}

	public void abort() {
		aborted = true;
		stop();
	}

	public final void finish() {
		if (finished) return;
		finished = true;
		// Finishing a running guide goes through abort and stop; that nested stop calls finish
		// again, which returns at once because finished is already true.
		if (started) {
			abort();
		}
		onFinish();
	}

	/**
	 * Pause and resume call the hooks directly without updating active, unlike the signals routed
	 * through refreshState.
	 */
	private void onLandscapeChanged(Event event) {
		onActivate();
	}

	private void onSettingsChanged(Event event) {
		onDeactivate();
	}

	private void onWeatherChanged(Event event) {
		refreshState();
	}

	private void onLocationChanged(Event event) {
		refreshState();
	}

	private void onModeChanged(Event event) {
		refreshState();
	}

	private void onAppStateChanged(Event event) {
		onPositionChanged();
	}

	private void refreshState() {
		boolean canShowGuide = canShowGuide();
		if (active == canShowGuide) return;
		active = canShowGuide;
		if (canShowGuide) {
			onActivate();
		}
		else {
			onDeactivate();
		}
	}

	private boolean canShowGuide() {
		AppViewController controller = getApp().getController();
		// True while the activity is paused, a game is running, or at least one native window is
		// open.
		return getMainActivity().isPaused() || controller.hasGame() || getApp().getNativeWindowCounter() > 0;
	}

	protected void onPositionChanged() {

	}

	protected void onActivate() {

	}

	protected void onDeactivate() {

	}

	protected void onFinish() {

	}

	protected void onStart() {

	}

	protected void onStop() {

	}

	protected MainFragment getHost() {
		return this.host.getMainFragment();
	}

	protected MainActivity getMainActivity() {
		return this.getHost().getMainActivity();
	}

	protected App getApp() {
		return getHost().getAppController();
	}

	protected boolean isHostBusy() {
		return this.getHost().isBlocking();
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isAborted() {
		return aborted;
	}

    protected void runOnGlThread() {
        // Posts a stop onto the dispatcher; onGlFinish skips it if the guide already finished or
        // the app controller is gone.
        RsSystemContext.getInstance().dispatcher.post(() -> onGlFinish());
    }

    private Unit onGlFinish() {
        if (finished) return null;
        if (getApp() == null) {
			Logger.logAnalyticsEvent("Guide.glFinish(), app is null, skipped", "this=" + this);
			return null;
		}
		stop();
        return null;
    }
}
