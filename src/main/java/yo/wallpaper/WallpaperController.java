/*
 * Runs one wallpaper engine's landscape stage from first show to dispose. showLandscape starts the
 * session, puts the landscape on the stage, starts the view and schedules a wait-screen fade-out;
 * when the fade ends, subscribeListeners hooks location and options events, startAfterLoad runs on
 * the system dispatcher, and onStart2 runs on the wallpaper thread. Location and landscape changes
 * go through resolveLocationAndLandscape: a location change starts a SelectLocationTask, and its
 * finish listener calls back in to choose the landscape. The in-flight task fields stand in for
 * the current ids, so a repeated request for the same target is not started again. The disposed
 * flag stops callbacks that arrive after dispose, and most listeners post their work to the
 * wallpaper thread.
 */
package yo.wallpaper;

import kotlin.Unit;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.time.Moment;
import rs.lib.util.Utils;

import yo.app.view.LandscapeController;
import yo.host.HostApp;
import yo.host.LocationChangeEvent;
import yo.host.control.WaitScreenController;
import yo.host.control.YoStageController;
import yo.host.location.LocationMomentModel;
import yo.host.location.OrientationTracker;
import yo.host.location.SelectLocationTask;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.wallpaper.session.Session;
import yo.wallpaper.session.WallpaperState;

/**
 * Wallpaper controller. Provides API to work with wallpaper engine.
 * Has the renderer and the session with the wait screen tasks.
 */
public class WallpaperController {
    /**
     * Static switch for extra debug logging in the constructor, dispose and the pause and resume
     * completion steps; updateAnimationMode logs whether or not it is set.
     */
    public static boolean debug = false;
    /**
     * Created in initialize and null before it, which dispose checks; its wait screen controller
     * shows the wait screen for every location and landscape selection.
     */
    private Session sessionManager;
    private WallpaperRenderer renderer;
    private LandscapeController view;
    /**
     * Enabled from the orientation-tracking setting in refreshSettings; made active only after
     * start, while not paused and with animation enabled.
     */
    private OrientationTracker sleepState;
    /**
     * Non-null while a landscape selection runs; its target id is then used in place of the
     * stage's landscape id when checking whether a change is needed.
     */
    private YoStageLandscapeSelectTask landscapeSelectTask;
    /**
     * Non-null while a location selection runs; its abstract id is then used as the current
     * location, and no landscape is selected until it finishes.
     */
    private SelectLocationTask locationSelectTask;
    /**
     * Set from a host location-change event; once set, resolveLocationAndLandscape targets this id
     * instead of the home location.
     */
    private String pendingLocationId;
    /**
     * The one LocationInfo carrying locationInfoListener; selectLocation removes the listener from
     * the old info before adding it to the new one.
     */
    private LocationInfo locationInfo;
    /**
     * The boolean passed by the wait screen is ignored, so subscription happens whether the fade
     * ran to its end or was forced.
     */
    private WaitScreen.FinishCallback fadeOutCallback = b-> onFadeFinished(b);
    /**
     * Any location manager change re-runs the location and landscape check on the wallpaper
     * thread.
     */
    private EventListener locationManagerListener = new EventListener() {
        @Override
        public void onEvent (Object event) {
			onLocationEvent((Event)event);
		}

		public void onLocationEvent(Event e) {
            wallpaper.getThread().post(() -> refresh()
			);
		}

		private Unit refresh() {
			resolveLocationAndLandscape(false);
			return null;
		}
	};

    /**
     * When the watched LocationInfo changes, the landscape tied to the location may have changed,
     * so the landscape is checked again on the wallpaper thread.
     */
    private EventListener locationInfoListener = new EventListener() {
        @Override
        public void onEvent (Object event) {
			handleDeferred((Event)event);
		}

		public void handleDeferred(Event e) {
            wallpaper.getThread().post(() -> resolveLocation()
			);
		}

		private Unit resolveLocation() {
			// Takes the in-flight task's target rather than the stage's landscape when a selection
			// runs, so the same landscape is not requested twice.
			String oldLandscapeId = wallpaper.getController().stageModel.yoStage.getLandscape().info.getId();
			if (landscapeSelectTask != null) {
				oldLandscapeId = landscapeSelectTask.getLandscapeId();
			}
			// The landscape from wallpaper settings wins; without one, the host model is asked for
			// the landscape of the wallpaper's current location.
			String newLandscapeId = WallpaperSettings.getLandscapeId();
			if (newLandscapeId == null) {
				String homeLocationId = wallpaper.getModel().getLocation().getId();
				newLandscapeId = HostApp.getInstance().getModel().findLandscapeId(homeLocationId);
			}
            if (Utils.equal(oldLandscapeId, newLandscapeId)) {
                return null;
            }

            if (locationSelectTask != null) {
                //ignore select landscape while select location in the progress
                return null;
            }
			selectLandscape(newLandscapeId, false);
			return null;
		}
	};

    /**
     * Registered on the wait screen start signal; it does nothing on purpose, so starting a wait
     * does not trigger a redraw.
     */
    private EventListener stageListener = (EventListener<Event>) b -> ignoreEvent(b);

    /**
     * Fired when a wait finishes; one render request is needed because in on-demand render mode
     * the stage would not redraw by itself.
     */
    private EventListener redrawListener = new EventListener() {
        @Override
        public void onEvent (Object event) {
			handleRedraw((Event)event);
		}

		public void handleRedraw(Event event) {
            wallpaper.requestRender();
        }
	};

    /**
     * Re-resolves only for deltas flagged as home; unlike the location listeners, it does not post
     * to the wallpaper thread.
     */
    private EventListener homeListener = new EventListener() {
        @Override
        public void onEvent (Object event) {
			handleHomeChanged((Event)event);
		}

		public void handleHomeChanged(Event event) {
            if (disposed) {
                return;
            }

            LocationDelta d = (LocationDelta)((DataEvent)event).data;
            if (d.home) {
                resolveLocationAndLandscape(false);
            }
		}
	};

    private EventListener optionsListener = new EventListener() {
        @Override
        public void onEvent (Object event) {
			handleOptionsChanged((Event)event);
		}

		// After dispose the change is only logged as a failure; otherwise every options change
		// goes through refreshSettings.
		public void handleOptionsChanged(Event event) {
            if (disposed) {
				Logger.failWithStack("WallpaperController is disposed, skipped");
				new RuntimeException("WallpaperController is disposed, skipped");
                return;
            }

            refreshSettings();
        }
	};


    /**
     * Listens to the host's location moment model and keeps the wallpaper's moment and location in
     * step with it.
     */
    private EventListener stageEventListener = new EventListener() {
        @Override
        public void onEvent (Object event) {
			handleLocationChanged((Event)event);
		}

		public void handleLocationChanged(Event ev) {
            final LocationChangeEvent event = (LocationChangeEvent)ev;
            wallpaper.getThread().post(() -> applyLocationChange(event));
		}

		private Unit applyLocationChange(LocationChangeEvent event) {
            MomentModel momentModel = wallpaper.getModel().getMomentModel();
            // Copies the host moment, then invalidates and applies the moment model so every
            // derived value is recomputed for the new time.
            momentModel.moment.assign(event.moment);
            momentModel.invalidateAll();
            momentModel.apply();

            Location location = wallpaper.getModel().getLocation();
            // Either the abstract id (such as home) or the resolved id may match; a match on
            // either means no location change is needed.
            boolean ok = Utils.equal(location.getId(), event.locationId) || Utils.equal(location.getResolvedId(), event.locationId);
            if (!ok)
            {
                // Cancels any running selection, then records the id so later resolve calls aim at
                // it rather than at home.
                if (locationSelectTask != null) locationSelectTask.cancel();
                pendingLocationId = event.locationId;
                selectLocation(event.locationId, false);
            }
            return null;
        }
	};

    /**
     * Set in startAfterLoad; pause and resume return at once until then.
     */
    private boolean started = false;
    private boolean disposed = false;
    /**
     * Starts true, matching continuous render mode; only updateAnimationMode changes it, and only
     * when the setting differs.
     */
    private boolean animationMode = true;
    private Wallpaper.WallpaperEngine wallpaper;

    public WallpaperController(Wallpaper.WallpaperEngine wallpaper) {
        if (debug) {
            Logger.logDebug("WallpaperController()");

        }
        this.wallpaper = wallpaper;
        sleepState = new OrientationTracker();
    }

    /**
     * Must run before showLandscape, which starts the session created here.
     */
    public void initialize() {
        sessionManager = new Session(this);
        renderer = new WallpaperRenderer(this);
    }

    /**
     * Sets disposed first so deferred callbacks already queued return early, then removes each
     * listener and cancels any running task; the engine reference is cleared last because the
     * model is still needed to remove homeListener.
     */
    public void dispose() {

        if (debug) {
            Logger.logDebug("WallpaperController.dispose()");
        }
        disposed = true;
        if (view != null) view.dispose();
        LocationMomentModel momentModel = HostApp.getInstance().getLocationMomentModel();
        if (momentModel != null) {
            momentModel.modelSignal.remove(stageEventListener);
        }

        Options.getRead().onChange.remove(optionsListener);


        // The renderer is created together with the session in initialize, so one null check
        // covers both.
        if (sessionManager != null) {
            sessionManager.dispose();
            renderer.dispose();
        }
        sleepState.setActive(false);
        if (landscapeSelectTask != null) {
            landscapeSelectTask.cancel();
            landscapeSelectTask = null;
        }
        if (locationSelectTask != null) {
            locationSelectTask.cancel();
            locationSelectTask = null;
        }
        HostApp.getInstance().getModel().getLocationManager().onChange.remove(locationManagerListener);
        if (locationInfo != null) {
            locationInfo.onChange.remove(locationInfoListener);
            locationInfo = null;
        }

		WallpaperModel model = wallpaper.getModel();
		if (model != null) {
            model.getLocation().onChange.remove(homeListener);
		}
		wallpaper = null;
    }

    /**
     * The landscape is put on the stage before the LandscapeController is built around it,
     * settings are applied, and the wait screen fade-out is deferred to the next frame of the
     * current controller, whose thread is checked first.
     */
    public void showLandscape(Landscape landscape) {
        sessionManager.start();
        LocationMomentModel momentModel = HostApp.getInstance().getLocationMomentModel();
		if (momentModel != null) {
			momentModel.modelSignal.add(stageEventListener);
		}

        WallpaperState state = wallpaper.getController();

        YoStage yostage = state.stageModel.yoStage;
        yostage.setLandscape(landscape);
        view = new LandscapeController(state.getEngine().getRenderer(), yostage);
        view.start();
        refreshSettings();

        Options.getRead().onChange.add(optionsListener);

        Controller controller = ControllerRegistry.instance.getCurrent();
		controller.getThreadController().checkThread();
		WallpaperController self = this;
			controller.callOnNextFrame(()-> {
            self.fadeOut();
            return null;
        }
				
		);
    }

    /**
     * Runs on the next frame; when the fade ends, fadeOutCallback leads to listener subscription.
     */
    private Unit fadeOut() {
        wallpaper.getController().waitScreen.fadeOut(fadeOutCallback);
        return null;
    }

    private void onFadeFinished(boolean force) {
        subscribeListeners();
    }

    /**
     * Returns if dispose ran while the fade was in progress. Subscribes to the home LocationInfo
     * (found through the resolved home id), the location manager and the wallpaper location, then
     * hands the rest of start-up to the system dispatcher.
     */
    private void subscribeListeners() {
        if (disposed) return;

        WaitScreenController waitController = sessionManager.getWaitScreenController();
        waitController.onStartSignal.add(stageListener);
        waitController.onFinishSignal.add(redrawListener);
        waitController.start();

        LocationManager lm = HostApp.getInstance().getModel().getLocationManager();
        String homeId = lm.resolveId(Location.ID_HOME);
        LocationInfo location = LocationInfoCollection.geti().get(homeId);
        location.onChange.add(locationInfoListener);
        locationInfo = location;
        lm.onChange.add(locationManagerListener);
        wallpaper.getModel().getLocation().onChange.add(homeListener);
        
        WallpaperController self = this;
		RsSystemContext.getInstance().dispatcher.post(() -> self.startAfterLoad());
    }

    /**
     * Tells the host moment model the wallpaper's location and moment, then marks the controller
     * started so later pause and resume calls take effect.
     */
    private Unit startAfterLoad() {
        if (disposed) return null;

        String locationId = wallpaper.getModel().getLocation().getId();
		Moment moment = wallpaper.getModel().getMomentModel().moment;
		LocationMomentModel momentModel = HostApp.getInstance().getLocationMomentModel();

        if (momentModel != null) {
			momentModel.setLocation(locationId, moment);
		}
		started = true;
		// a resume() that came before the start is done here: tilt drives the parallax at once
		if (!wallpaper.isPaused()) {
			sleepState.setActive(WallpaperSettings.isAnimationEnabled());
		}
		
        // Paused state is read here, so onStart2 acts on the state at this moment rather than when
        // the post runs.
        Boolean pausedBefore = wallpaper.isPaused();
        WallpaperController self = this;
		wallpaper.getThread().post(()->self.onStart2(pausedBefore));
        return null;
    }

    /**
     * A pause that came before start returned early without requesting sleep, so the sleep is
     * requested here instead.
     */
    private Unit onStart2(Boolean pausedBefore) {
        refreshRenderer();

        // request sleep state after all init are done
        YoStageController stageController = wallpaper.getRenderer();
        if (pausedBefore) {
            Logger.logDebug("onStart(), before requestSleep() because mainPaused");
            stageController.requestSleep();
        }
        return null;
    }

    /**
     * Tracking stops at once; applyBrightness sets the volume to 0 if the engine already reports
     * itself paused; the renderer's sleep request follows on the wallpaper thread.
     */
    public void pause() {
        if (!started) return;

        sleepState.setActive(false);
        applyBrightness();
        WallpaperController self = this;
        wallpaper.getThread().post(()->self.onPauseFinished());
    }

    /**
     * The render mode is refreshed before sleep is requested, so the mode matches the current
     * animation setting.
     */
    private Unit onPauseFinished() {
		
		refreshRenderer();
		
        // request sleep state after all controller are paused
		YoStageController renderer = wallpaper.getRenderer();
        if (debug) {
            Logger.logDebug("onPause() before requestSleep()");

        }
        renderer.requestSleep();
        return null;
    }

    /**
     * Mirrors pause: tracking turns back on only when animation is enabled, and the renderer's
     * sleep is released on the wallpaper thread.
     */
    public void resume() {
        if (!started) return;

        sleepState.setActive(WallpaperSettings.isAnimationEnabled());
        applyBrightness();
        WallpaperController self = this;
        wallpaper.getThread().post(()->self.onResumeFinished());
    }

    private Unit onResumeFinished() {
        refreshRenderer();

        // release sleep after controller are resumed
        YoStageController stageController = wallpaper.getRenderer();
        if (debug) {
            Logger.logDebug("onResume() before releaseSleep()");
        }
		stageController.releaseSleep();
        return null;
    }

    /**
     * Called from showLandscape and from every options change.
     */
    private void refreshSettings() {
        sleepState.setEnabled(WallpaperSettings.isOrientationTrackingEnabled());
        applyBrightness();
        WallpaperController self = this;
        // call is used here instead of post, unlike the other callbacks.
        wallpaper.getThread().call(() -> self.refreshDisplay());
    }

    /**
     * Invalidates the stage model so new settings are re-read, then checks the location and
     * landscape and the animation mode, in that order.
     */
    private Unit refreshDisplay() {
        if (disposed) return null;

        wallpaper.getController().stageModel.invalidate();
        resolveLocationAndLandscape(false);
        updateAnimationMode();
        return null;
    }

    /**
     * Volume comes from the sound volume setting and is forced to 0 while paused; for example a
     * setting of 0.7 while paused gives 0.
     */
    public void applyBrightness() {
        float value = WallpaperSettings.getSoundVolume();
        if (wallpaper.isPaused()) {
            value = 0;
        }
        wallpaper.getSound().setVolume(value);
    }
    
    /**
     * Works in two steps: if the target location (pending, else home) differs from the current one
     * or the in-flight task's id, a location selection starts and the method returns; its finish
     * listener calls back with first=true, the locations then match, and the landscape step runs.
     */
    public void resolveLocationAndLandscape(boolean first) {
		String locationId = Location.ID_HOME;
		if (pendingLocationId != null) locationId = pendingLocationId;

		if (locationId == null) {
            Logger.logSevere("resolveCurrentLocationAndLandscape(), locationId is null, skipped");
			return;
        }

		WallpaperModel model = wallpaper.getModel();
		String currentId = model.getLocation().getId();
		if (locationSelectTask != null)
        {
            currentId = locationSelectTask.getAbstractId();
        }

		boolean isLocationSame = Utils.equal(currentId, locationId);

        if (!isLocationSame) {
            selectLocation(locationId, first);
            return;
        }

        WallpaperState state = wallpaper.getController();

        Landscape landscape = state.stageModel.yoStage.getLandscape();
		String landscapeId = WallpaperSettings.getLandscapeId();
		if (landscapeId == null) {
			landscapeId = HostApp.getInstance().getModel().findLandscapeId(locationId);
		}
        if (landscapeId == null) {
            String s = "WallpaperController, landscapeId is null, locationInfo...\n + " + locationInfo;
            Logger.failWithStack(s);
        }
		String oldLandscapeId = landscape.info.getId();
		if (landscapeSelectTask != null)
        {
            oldLandscapeId = landscapeSelectTask.getLandscapeId();
        }

		// Ids are compared after normalizeId, so two forms of the same landscape id count as the
		// same and nothing is reloaded.
		boolean isLandscapeSame = Utils.equal(LandscapeInfo.normalizeId(oldLandscapeId), LandscapeInfo.normalizeId(landscapeId));
		
		if (isLandscapeSame) {
			return;
		}
		

        if (locationSelectTask != null)
        {
            //wait for SelectTaskFinishListener call if location select is in progress
            return;
        }
		// The landscape selection always passes first=false to the wait screen, even when this
		// call came with first=true.
		selectLandscape(landscapeId, false);
    }

    /**
     * Acts only when the setting changed: enabling releases the stage's sleep, disabling requests
     * it, and the renderer is paused to match before the render mode is refreshed.
     */
    private void updateAnimationMode() {
        boolean newValue = WallpaperSettings.isAnimationEnabled();

        if (animationMode == newValue)  return;
        animationMode = newValue;

        YoStageController stageController = wallpaper.getRenderer();
        if (animationMode) {
            Logger.logDebug("updateAnimationMode() before releaseSleep()");
            stageController.releaseSleep();
        }
        else {
            Logger.logDebug("updateAnimationMode() before requestSleep()");
            stageController.requestSleep();
        }
        renderer.setPaused(!newValue);
        refreshRenderer();
    }
    
    /**
     * Must run on the current controller's thread, which checkThread asserts; one render is
     * requested so the new mode shows at once.
     */
    private void refreshRenderer() {
        Controller controller = ControllerRegistry.instance.getCurrent();
        controller.getThreadController().checkThread();
        // 1 renders continuously, 0 only on request
        wallpaper.setRenderMode(animationMode ? 1 : 0);
        wallpaper.requestRender();
    }
	
	/**
	 * Moves locationInfoListener to the new location's info, builds the task for the stage, adds
	 * the settings landscape override only for home, hands the task to the wait screen, then
	 * cancels any older task and installs the finish listener.
	 */
	public void selectLocation(String locationId, boolean first) {
        if (locationId == null) {
            Logger.logSevere("atomicSelectLocation(), locationId=null, skipped");
            return;
        }
        if (locationSelectTask != null) {
			// A running task is only logged here; it is cancelled further down once the new task
			// is registered.
			Logger.logSevere("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId);
		}
		
		if (locationInfo != null) {
            locationInfo.onChange.remove(locationInfoListener);
        }
        
        LocationManager lm = HostApp.getInstance().getModel().getLocationManager();
        String id = lm.resolveId(locationId);
        locationInfo = LocationInfoCollection.geti().get(id);
        locationInfo.onChange.add(locationInfoListener);

        WallpaperState state = wallpaper.getController();
        SelectLocationTask task = new SelectLocationTask(state.stageModel.yoStage, locationId);

		if (Location.ID_HOME.equals(locationId)) {
			task.setOverrideId(WallpaperSettings.getLandscapeId());
        }
        
		sessionManager.getWaitScreenController().waitFor(task, first);

        if (locationSelectTask != null) {
            locationSelectTask.cancel();
        }
        locationSelectTask = task;
        locationSelectTask.onFinishCallback = new SelectTaskFinishListener();
    }

    /**
     * Clears the field only if the finishing task is the current one, so a cancelled older task
     * cannot clear a newer one. Cancelled or failed tasks stop there; otherwise the landscape step
     * runs on the wallpaper thread with first=true.
     */
    class SelectTaskFinishListener implements Task.FinishCallback {

        @Override
        public void onFinish(TaskEvent event) {
            SelectLocationTask task = (SelectLocationTask)event.getTask();
			if (task == locationSelectTask) locationSelectTask = null;
			if (task.isCancelled() || task.getError() != null)
            {
                return;
            }


			wallpaper.getThread().getThreadController().checkThread();

			resolveLocationAndLandscape(true);
        }
    }

    /**
     * Cancels any running landscape selection before starting a new one; the finish callback
     * disposes the task and clears the field.
     */
    public void selectLandscape(String landscapeId, boolean first) {
        if (landscapeSelectTask != null) landscapeSelectTask.cancel();

        YoStage yostage = wallpaper.getController().stageModel.yoStage;
        landscapeSelectTask = new YoStageLandscapeSelectTask(yostage, landscapeId);

        WallpaperController controller = this;
        landscapeSelectTask.onFinishCallback = e-> controller.onLandscapeSelectFinished(e);

        landscapeSelectTask.start();
        // If the task finished during start, the callback has already cleared the field and there
        // is nothing for the wait screen to wait on.
        if (landscapeSelectTask == null) return;

        sessionManager.getWaitScreenController().waitFor(landscapeSelectTask, first);
    }

    private static void ignoreEvent(Event b) {
        // do not update renderer
    }

    private void onLandscapeSelectFinished(TaskEvent event) {
        landscapeSelectTask.dispose();
        landscapeSelectTask = null;
    }

    public Session getSessionManager() {
        return sessionManager;
    }

    public Wallpaper.WallpaperEngine getWallpaper() {
        return wallpaper;
    }

    public OrientationTracker getSleepState() {
        return sleepState;
    }
}
