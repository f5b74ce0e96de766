/*
 * Runs the time-swipe tutorial by starting the app's HintsGuide, either at once when `autoStart`
 * is set or when the timer ticks. The static `instance` allows only one guide at a time: the
 * constructor throws while it is set, and `doDispose` clears it. HintsGuide events post
 * `markTutorialComplete` once the hints report completion. Separately, any options change
 * completes this guide after the tutorial flag is set and the guide has started.
 */
package yo.activity.guide;

import android.os.Bundle;

import kotlin.Unit;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.activity.MainFragment;
import yo.app.App;
import yo.host.config.options.GeneralOptions;
import yo.lib.model.repository.Options;

public class TimeSwipeGuide extends Guide {
    private Timer timer;
    private EventListener onOptionsChanged;
    /**
     * Set once `refreshState` runs; after that, `onDeactivate` no longer restarts the timer.
     */
    private boolean started2;
    private static TimeSwipeGuide instance;
    /**
     * Marks a completed dispose; a second `doDispose` throws with the first dispose's stack trace.
     */
    private Exception lastDisposeException;
    private final EventListener onStartListener = (EventListener<Event>) this::onModeChanged;
    private EventListener onCompleteListener = (EventListener<Event>) this::onAppStateChanged;

    /**
     * If true, the tutorial runs as soon as the guide starts, without waiting for the timer.
     */
    public boolean autoStart = false;

    public TimeSwipeGuide(GuideHost host) {
        super(host);
        Logger.logDebug("TimeSwipeGuide()");
        this.onOptionsChanged = (EventListener<Event>) event -> this.onLocationChanged(event);
        this.timer = new Timer(5000, 1);
        this.timer.tickEvent.add(this.onStartListener);
        if (TimeSwipeGuide.instance != null) {
            // A previous guide that was never disposed makes construction fail, with the log
            // buffer included in the message.
            throw new IllegalStateException("ourInstance is not null, log...\n" + Logger.logBuffer);
        }
        TimeSwipeGuide.instance = this;
    }

    @Override
    protected void doDispose() {
        Logger.logDebug("TimeSwipeGuide.doDispose()");
        TimeSwipeGuide.instance = null;
        if (this.lastDisposeException != null) {
            throw new RuntimeException("second dispose\nlastDisposeException...\n" + Utils.stackTraceToString(this.lastDisposeException));
        }
        this.timer.stop();
        this.timer.tickEvent.remove(this.onStartListener);
        this.timer = null;
        // Created here so its stack trace records where the first dispose happened.
        this.lastDisposeException = new Exception();
    }

    @Override
    protected void doStart() {
        Logger.logDebug("TimeSwipeGuide.doStart()");
        Bundle args = new Bundle();
        RsSystemContext.getInstance().analytics.logEvent("tutorial_begin", args);
        Options.getRead().onChange.add(this.onOptionsChanged);
        if (this.autoStart) {
            this.refreshState();
            return;
        }
        // While the guide is active, the timer is not started here; `onDeactivate` starts it and
        // `onActivate` stops it.
        if (this.active) {
            return;
        }
        this.timer.start();
    }

    @Override
    protected void doFinish() {
        Logger.logDebug("TimeSwipeGuide.doFinish()");
        Bundle args = new Bundle();
        RsSystemContext.getInstance().analytics.logEvent("tutorial_complete", args);
        Options.getRead().onChange.remove(this.onOptionsChanged);
        this.timer.stop();
    }

    @Override
    protected void onActivate() {
        this.timer.stop();
    }

    @Override
    protected void onDeactivate() {
        if (this.started2) {
            return;
        }
        // Cancelling before starting restarts the countdown from the beginning on each
        // deactivation, until the tutorial has begun.
        this.timer.cancel();
        this.timer.start();
    }

    private void onLocationChanged(Event event) {
        if (!GeneralOptions.isTutorialComplete()) {
            return;
        }
        if (!this.started) {
            return;
        }
        this.complete();
    }

    private void onModeChanged(Event e) {
        this.refreshState();
    }

    private void refreshState() {
        this.started2 = true;
        MainFragment mainFragment = MainFragments.current();
        App host = mainFragment.getAppController();
        // The tutorial needs the app's atlas task, so its absence throws rather than starting the
        // hints.
        if (host.tutorialAtlasTask == null) {
            throw new RuntimeException("myApp.tutorialAtlasTask is null");
        }
        getApp().getThreadController().execute(() -> this.onGlFinish());
    }

    private Unit onGlFinish() {
        // Starting the hints is skipped when the host is busy; `started2` is already true, so
        // `onDeactivate` will not restart the timer.
        if (isHostBusy()) { return null; }
        HintsGuide hintsGuide = getApp().getController().getHintsGuide();
        hintsGuide.events.add(this.onCompleteListener);
        hintsGuide.start();
        return null;
    }

    private void onAppStateChanged(Event e) {
        HintsGuide hintsGuide = getApp().getController().getHintsGuide();
        Logger.logDebug("onTimeSwipeTutorialFinish(), complete=" + hintsGuide.isComplete());
        // HintsGuide events that arrive before it reports completion are ignored.
        if (!hintsGuide.isComplete()) {
            return;
        }
        RsSystemContext.getInstance().dispatcher.post(() -> markTutorialComplete());
    }

    /**
     * The flag is set on the options, and `apply` writes it so `isTutorialComplete` reports true
     * to `onLocationChanged`.
     */
    private static Unit markTutorialComplete() {
        GeneralOptions.setTutorialComplete(true);
        Options.getWrite().apply();
        return null;
    }

}
