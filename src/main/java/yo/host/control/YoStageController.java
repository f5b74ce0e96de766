/*
 * Base for controllers that own a YoStage, with subclasses supplying createStage and
 * configureStage. init() creates the stage if needed, applies preferences to its model, installs
 * wait font styles, follows landscape changes and optional parallax tilt, and re-applies the model
 * whenever options change; dispose() removes those listeners. A sleep counter lets several callers
 * pause playback, which resumes only once every requestSleep has been matched by releaseSleep. A
 * landscape host event of type "openAlarmClock" opens the alarm list activity.
 */
package yo.host.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import kotlin.Unit;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.display.PointD;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.UiManager;
import rs.lib.util.Utils;

import yo.host.HostApp;
import yo.host.location.OrientationTracker;
import yo.host.model.options.AppPreferences;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeHostEvent;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.repository.Options;

public abstract class YoStageController {
    /**
     * Options changes are applied on the stage's thread through callLater and ignored once
     * dispose() has cleared the stage.
     */
    private EventListener optionsListener = new EventListener() {
        public void onEvent(Object event) {
            onOptionsChanged((Event)event);
        }

        public void onOptionsChanged(Event event) {
            if (YoStageController.this.stage == null) {
                return;
            }
            YoStageController.this.stage.getThreadController().callLater(()->{ return applyModelAsync(); });
        }

        private Unit applyModelAsync() {
            YoStageController.this.applyStageModel();
            return null;
        }
    };
    /**
     * Listens to the parallax source's tilt signal and re-applies parallax through the location's
     * thread controller.
     */
    private EventListener fontListener = new EventListener() {

        @Override
        public void onEvent(Object event) {
            onLocationChanged((Event)event);
        }

        public void onLocationChanged(Event event) {
            YoStageController.this.stage.getModel().getLocation().getThreadController().callLater(()->{ return applyParallaxAsync(); });
        }

        private Unit applyParallaxAsync() {
            YoStageController.this.applyParallax();
            return null;
        }
    };
    /**
     * Set by init(); dispose() removes the options listener only when it was added.
     */
    private boolean initialized;
    private EventListener landscapeListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onLandscapeChangedEvent((Event)event);
        }

        public void onLandscapeChangedEvent(Event event) {
            // The host listener moves from the old landscape to the new one, so only the current
            // landscape's host events are handled; a null landscape gets no listener.
            YoStageController controller = YoStageController.this;
            if (controller.landscape != null) {
                controller.landscape.onHostEvent.remove(controller.landscapeHostListener);
            }
            controller.landscape = controller.stage.getLandscape();
            if (controller.landscape != null) {
                controller.landscape.onHostEvent.add(controller.landscapeHostListener);
            }
            // The subclass hook runs after the new landscape is stored and wired.
            controller.onLandscapeChanged();
        }
    };
    private Landscape landscape;
    private EventListener landscapeHostListener = (EventListener<Event>)
            (hostEvent)-> { onLandscapeHostEvent(hostEvent); };
    protected YoStage stage;
    private OrientationTracker parallaxSource;
    /**
     * Count of requestSleep calls not yet matched by releaseSleep; it can drop below zero when
     * releases outnumber requests.
     */
    private int sleepCounter = 0;

    protected abstract YoStage createStage();

    public YoStage getYoStage() {
        // The stage is created on first call and stored in stage; later calls return the same stage.
        if (this.stage == null) {
            this.stage = createStage();
        }
        return this.stage;
    }

    public void init() {
        // The stage is created here unless a subclass has set it; dispose uses initialized to
        // know whether the options listener was added.
        if (this.stage == null) {
            this.stage = createStage();
        }
        this.initialized = true;
        this.stage.init();
        applyStageModel();
        // The wait font styles become the UI manager's font styles, and their medium and small
        // styles are copied to the stage.
        UiManager uiManager = this.stage.getRenderer().stage.getUiManager();
        WaitFontStyles waitFontStyles = new WaitFontStyles(uiManager);
        uiManager.fontStyles = waitFontStyles;
        this.stage.mediumFontStyle = waitFontStyles.getMediumFontStyle();
        this.stage.smallFontStyle = waitFontStyles.getSmallFontStyle();
        this.stage.onLandscapeChange.add(this.landscapeListener);
        // Parallax is wired only if setParallaxSource ran before init(); it is applied once now
        // and then on each tilt signal.
        if (this.parallaxSource != null) {
            applyParallax();
            this.parallaxSource.tiltSignal.add(this.fontListener);
        }
        Options.getRead().onChange.add(this.optionsListener);
    }

    public void dispose() {
        // Without a stage, init() never ran and there is nothing to detach.
        if (this.stage == null) {
            return;
        }
        this.stage.onLandscapeChange.remove(this.landscapeListener);
        if (this.landscape != null) {
            this.landscape.onHostEvent.remove(this.landscapeHostListener);
            this.landscape = null;
        }
        if (this.parallaxSource != null) {
            this.parallaxSource.tiltSignal.remove(this.fontListener);
            this.parallaxSource = null;
        }
        if (this.initialized) {
            yo.lib.model.repository.Options.getRead().onChange.remove(this.optionsListener);
        }
        // After this, getYoStage() would create a new stage.
        this.stage = null;
    }

    private void applyStageModel() {
        YoStageModel model = this.stage.getStageModel();
        model.setFun(AppPreferences.isFunEnabled());
        // Photo landscape animation needs both the remote config flag and the user preference.
        model.setAnimatePhotoLanscapes(HostApp.geti().getRemoteConfig().getBoolean("photo_landscape_magic_parallax") && (AppPreferences.isPhotoLandscapeAnimationEnabled()));
        // The subclass configures the stage after the model flags are set.
        configureStage();
    }

    private void applyParallax() {
        PointD tilt = this.parallaxSource.getTilt();
        // With parallax disabled the rotation is reset to zero; while the stage is not playing it
        // is left as it is.
        if (!this.stage.isParallaxEnabled()) {
            this.stage.setParallaxRotation(0.0f, 0.0f);
            return;
        }
        if (!this.stage.isPlay()) {
            return;
        }
        this.stage.setParallaxRotation(tilt.x, tilt.y);
    }

    protected abstract void configureStage();

    protected void onLandscapeChanged() {
    }

    public void requestSleep() {
        // Every request made while the counter is zero or more pauses the stage; when extra
        // releases have made it negative, a request only brings it back toward zero. Example:
        // counter -1 becomes 0 without pausing.
        if (this.sleepCounter >= 0) {
            if (this.stage != null) {
                this.stage.setPlay(false);
            } else {
                Logger.logSevere("YoStageController.requestSleep(), YoStage missing");
            }
        }
        this.sleepCounter++;
        Logger.logDebug("requestSleep(), mySleepCounter=" + this.sleepCounter);
    }

    public void releaseSleep() {
        // Releases are expected on the stage's thread; a call from another thread is reported
        // through failWithStack.
        if (this.stage != null && Thread.currentThread() != this.stage.getThread()) {
            Logger.failWithStack("releaseSleep(), not GL thread");
        }
        this.sleepCounter--;
        Logger.logDebug("releaseSleep(), mySleepCounter=" + this.sleepCounter);
        // Example: two requests raise the counter to 2, the first release leaves 1 and the stage
        // paused, the second reaches 0 and play resumes.
        if (this.sleepCounter <= 0) {
            if (this.stage != null) {
                this.stage.setPlay(true);
            }
            else {
                Logger.logSevere("YoStageController.releaseSleep(), YoStage missing");
            }
        }
    }

    /**
     * The stage starts playing once loaded, unless sleep was requested meanwhile.
     */
    public void start() {
        if (this.stage == null) {
            Logger.logSevere("YoStageController.start(), YoStage missing");
            return;
        }
        // A positive counter means a sleep request is outstanding, so the stage starts paused.
        this.stage.setPlay(this.sleepCounter <= 0);
    }

    public void setParallaxSource(OrientationTracker source) {
        this.parallaxSource = source;
    }

    /**
     * The static handler uses the app-wide context; the intent flags differ depending on whether
     * that context is an Activity.
     */
    private static void onLandscapeHostEvent(Event hostEvent) {
        LandscapeHostEvent e = (LandscapeHostEvent)hostEvent;
        Logger.logDebug("onLandscapeHostEvent(), e.type=" + e.getType());
        Context context = RsSystemContext.getInstance().getContext();
        if (Utils.equal(e.getType(), "openAlarmClock")) {
            Intent intent = new Intent(context, AlarmListActivity.class);
            intent.setFlags(67108864);
            if (!(context instanceof Activity)) {
                intent.setFlags(268435456);
            }
            context.startActivity(intent);
        }
    }

    public YoStage getStage() {
        return this.stage;
    }
}
