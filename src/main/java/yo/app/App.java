/*
 * Runs one app instance through a staged launch and then its lifecycle. preload() builds a
 * CompositeTask that stays open until the host is ready, the GL surface exists, a location is
 * known, the UI atlas, stage textures and first landscape have loaded, and any consent or
 * interstitial tasks end; afterPreload() and finishPreload() then build the stage view, apply
 * launch arguments and hook up location listeners. Work moves between the main thread and the GL
 * view's ThreadController by posting runnables, and many posted steps first check myIsDisposing so
 * a late callback after dispose() returns early. Once loaded, location and landscape changes go
 * through select tasks handed to the transition controller, while start/stop calls and native
 * windows put the controller to sleep or wake it.
 */
package yo.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import kotlin.Unit;

import java.util.Map;

import rs.lib.AppException;
import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.android.location.LocationUtil;
import rs.lib.cache.BitmapManager;
import rs.lib.cache.PixelBuffer;
import rs.lib.display.Renderer;
import rs.lib.display.Stage;
import rs.lib.display.TextureTask;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.core.RenderContext;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.gl.spritetree.SpriteTreeLoadTask;
import rs.lib.sound.SoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.DelayedTask;
import rs.lib.task.ManualTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.text.TextUtil;
import rs.lib.thread.ThreadController;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.activity.GdprConsentTask;
import yo.activity.GdprController;
import yo.activity.LaunchArguments;
import yo.activity.PostSplashInterstitialTask;
import yo.app.controller.AppController;
import yo.app.extra.AppExtras;
import yo.app.gl.AppGlView;
import yo.app.display.AppStageController;
import yo.app.model.AppModel;
import yo.app.view.AppView;
import yo.app.view.ViewController;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.InterstitialOwner;
import yo.host.Host;
import yo.host.HostApp;
import yo.host.Permissions;
import yo.host.RemoteConfig;
import yo.host.UiAtlasLoadTask;
import yo.host.controller.LocationSelectTask;
import yo.host.controller.ShakeDetector;
import yo.host.geo.GeoLocationDetectTask;
import yo.host.geo.GeoLocationMonitor;
import yo.host.location.LocationMomentModel;
import yo.host.location.OrientationTracker;
import yo.host.model.HostModel;
import yo.host.model.options.AdOptions;
import yo.host.model.options.AppOptions;
import yo.host.model.options.AppPreferences;
import yo.host.model.options.InterstitialOptions;
import yo.host.model.options.VolumeSettings;
import yo.host.ui.FontManager;
import yo.host.control.YoStageController;
import yo.host.control.WaitScreenController;
import yo.lib.gl.YoLibrary;
import yo.lib.gl.landscapes.LandscapeCatalog;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.ui.screen.wait.ProgressWaitPage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.repository.Options;

/**
 * Subclasses supply the permission requests, the onContentLoaded hook and optionally
 * beforeHostLoad; everything else about launch, lifecycle and location switching is driven from
 * here.
 */
public abstract class App {

    /**
     * Role values for setRole. Only ROLE_PRIMARY allows the post-splash interstitial and creates
     * an InterstitialController; with ROLE_TIMESLIDER, onHostReady moves an existing selection
     * back to home.
     */
    public static final int ROLE_PRIMARY = 1;

    public static final int ROLE_TIMESLIDER = 2;

    public static final int ROLE_DAYLIGHTCOMPASS = 3;
    /**
     * Global debug flag
     */
    public static boolean debug = false;

    /**
     * When true, the first reloadWeather call starts a runnable that reloads current weather and
     * reposts itself every 5000 ms on the GL thread; later calls do not start a second one because
     * the runnable is kept.
     */
    public static boolean periodicReloadEnabled = false;

    /**
     * Remote config key for the post-splash interstitial switch; the three keys below give its
     * minimal launch count and its load and display timeouts in seconds, which onHostReady
     * multiplies by 1000 into milliseconds.
     */
    public static final String POST_SPLASH_INTERSTITIAL = "post_splash_interstitial";

    public static final String PSI_MINIMAL_LAUNCH_COUNT = "psi_minimal_launch_count";

    public static final String PSI_LOAD_TIMEOUT_SECONDS = "psi_load_timeout_sec";

    public static final String PSI_DISPLAY_TIMEOUT_SECONDS = "psi_display_timeout_sec";

    /**
     * Holds the self-reposting reload runnable once started, so reloadWeather starts it at most
     * once per instance.
     */
    private Runnable periodicReloadRunnable;

    protected Context myContext;
    protected androidx.fragment.app.Fragment myFragment;

    /**
     * Each of these signals is dispatched with a null payload; onLoad also fires when the UI atlas
     * fails, with error set, so listeners must check error before using content.
     */
    public Signal<Object> onUiReady = new Signal<Object>();
    public Signal<Object> onHostReadySignal = new Signal<Object>();
    public Signal<Object> onWaitScreenGone = new Signal<Object>();
    public Signal<Object> onLoad = new Signal<Object>();
    public Signal<Object> onStartSignal = new Signal<Object>();
    public Signal<Object> onStopSignal = new Signal<Object>();
    public Signal<Object> onResumeSignal = new Signal<Object>();
    public Signal<Object> onPauseSignal = new Signal<Object>();
    public Signal<Object> onNativeWindowOpen = new Signal<Object>();
    public Signal<Object> onNativeWindowClose = new Signal<Object>();
    public Signal<Object> onCustomEvent = new Signal<Object>();
    public Signal<Object> onCommand = new Signal<Object>();

    /**
     * Set only when createUiPreloadTask adds the tutorial atlas; dispose() frees its sprite tree.
     */
    public SpriteTreeLoadTask tutorialAtlasTask;
    /**
     * Created in onHostReady only when every interstitial condition holds; onContentReady shows it
     * if it has loaded and the app is visible.
     */
    protected PostSplashInterstitialTask postSplashInterstitialTask;
    public LaunchArguments launchArguments = new LaunchArguments();
    /**
     * Non-null only after a UI atlas failure other than out-of-memory; the id carries the dpi id
     * that failed.
     */
    public AppException error = null;
    private final String myPlatform;
    /**
     * Set in onContentReady just before onLoad is dispatched on a successful launch.
     */
    private boolean myIsLoaded = false;
    private boolean myIsDisposing = false;
    private AppModel myModel;
    private AppView myView;
    private ViewGroup myGlViewParent;
    /**
     * True from preload() until afterPreload(); while true, onStart and onStop leave content alone
     * and the select methods throw IllegalStateException.
     */
    private boolean myIsPreloading = false;
    /**
     * Top-level launch task; subtasks are added to it from several callbacks while it runs, and
     * its finish goes to myOnPreloadFinish. Null before startPreload and after afterPreload or
     * dispose.
     */
    private CompositeTask myPreloadTask;
    private UiAtlasLoadTask myUiPreloadTask;
    /**
     * Done by afterHostReady only after onHostReady returns, so every task onHostReady adds joins
     * the preload before it can finish.
     */
    private ManualTask myHostReadyTask;
    /**
     * Added and started by onLocationKnown and done on the main thread after the first landscape
     * load ends, keeping the preload open until then.
     */
    private ManualTask myLandscapeLoadWatcher;
    /**
     * Location permission watcher task
     */
    private ManualTask myFirstLocationPermissionTask;
    /**
     * Location known watcher task
     */
    private ManualTask myLocationKnownTask;
    /**
     * Built when the surface is first created; collects the location-known watcher, UI atlas,
     * stage textures and first landscape. loadLandscape adds to it while unfinished and starts
     * tasks directly afterwards.
     */
    private CompositeTask myGlPreloadTask;
    /**
     * Added to the preload in onHostReady and done on the main thread after the first surface
     * creation, then nulled; null means the first surface has already been handled.
     */
    private Task mySurfaceCreatedTask;
    /**
     * The id given to onLocationKnown, possibly Location.ID_HOME or a raw launch argument id;
     * glOnLocationKnown writes it into the model's location.
     */
    private String myLocationId;
    // whether glOnLocationKnown() is called
    private boolean myIsGlLocationKnown = false;
    /**
     * Created on the thread that handles the first surface creation and disposed in dispose().
     */
    private YoLibrary myYoLibrary;
    private AppController myController;
    private AppStageController myStageController;
    private ViewController myViewController;
    private ShakeDetector myShakeDetector;
    private OrientationTracker myOrientationTracker;
    private AppActions myActions;
    private AppExtras myExtras;
    /**
     * The first landscape load, released in afterPreload; if it is still set when a later select
     * runs, that select logs its construction stack and cancels it.
     */
    private LandscapeLoadTask myLandscapePreloadTask;
    /**
     * Pending stage landscape switch; a request for the same landscape id reuses it, a different
     * one cancels it.
     */
    private YoStageLandscapeSelectTask myLandscapeSelectTask;
    /**
     * Pending location switch; resolveCurrentLocationAndLandscape treats its location id as the
     * one already on the way.
     */
    private LocationSelectTask myLocationSelectTask;
    /**
     * Both timers are created in startPreload with 60000 ms and removed in dispose(); startContent
     * stops both, and callers start them through the public start methods.
     */
    private Timer myWeatherTimer;
    private Timer myResetToHomeTimer;
    /**
     * Both flags start true, so the instance counts as stopped and paused until onStart and resume
     * are called.
     */
    protected boolean myIsStopped = true;
    protected boolean myIsPaused = true;
    /**
     * Number of native windows on top; each open asks the controller to sleep on the GL thread and
     * each close releases one sleep, so the two must stay paired.
     */
    protected int myNativeWindowCounter = 0;
    private SoundManager mySoundManager;
    private GdprController myGdprController;
    private GdprConsentTask myGdprTask;
    private BannerController myBannerController;
    private InterstitialController myInterstitialController;
    private InterstitialOwner myInterstitialOwner;
    private long myStartMs;
    /**
     * Reports a stuck launch once if preload has not finished 60000 ms after it last started;
     * stopped while a permission dialog waits and while stopped, and nulled once preload finishes
     * or on dispose.
     */
    private Timer myLaunchStuckTimer;
    /**
     * True between onFirstLocationMissing and onFirstLocationKnown; keeps onStart from restarting
     * the stuck-launch timer while first location detection, possibly a permission dialog, is
     * still open.
     */
    private boolean myIsFirstLocationMissing = false;
    /**
     * Dispatched on each reset-to-home timer tick, before the home switch is posted to the GL
     * thread.
     */
    public Signal<Object> onResetToHome = new Signal<Object>();
    /**
     * Tells on the main thread of the app's own switch of the shown location (the return home), while
     * location changes are allowed (a back-stack pop turns them off until its own switch is done).
     */
    public Signal<Object> onLocationChangeSignal = new Signal<Object>();
    /**
     * Set by setLocationChangeAllowed; only the reset-to-home path reads it, to decide whether
     * onLocationChangeSignal fires.
     */
    private boolean myIsLocationChangeAllowed = true;
    private int myRole = ROLE_PRIMARY;
    /**
     * The null check makes a consent result arriving after dispose() do nothing. Otherwise the
     * task's run time is logged in seconds, the banner controller is created through
     * onConsentKnown, and the GDPR controller receives the finished task.
     */
    private Task.Callback myOnGdprTaskFinish = new Task.Callback() {
        @Override
        public void onFinish(TaskEvent event) {
            if (myGdprController == null) return;
            Logger.logDebug("gdprTaskSec=" + (TimeUtils.now() - myGdprTask.getStartMs()) / 1000f);
            onConsentKnown();
            myGdprController.onConsentTaskFinish(myGdprTask);
        }
    };
    /**
     * Handles the end of the whole launch. A cancelled or disposing run stops here. A UI atlas
     * without a sprite tree means it failed: an "outOfMemory" error id rethrows the original
     * OutOfMemoryError after setting crash keys, any other error is stored in error and onLoad
     * fires with no content. Success posts afterPreload to the GL thread.
     */
    private Task.Callback myOnPreloadFinish = new Task.Callback() {
        @Override
        public void onFinish(TaskEvent e) {
            if (debug) {
                Logger.logDebug("App.onPreloadFinish()");
            }
            if (e.getTask().isCancelled()) {
                if (debug) {
                    Logger.logDebug("App.onPreloadFinish(), cancelled");
                }
                return;
            }
            if (myIsDisposing) {
                return;
            }
            // myUiPreloadTask is still set here only if glOnUiPreloadFinish did not run, since a
            // successful atlas load nulls it there.
            if (myUiPreloadTask != null && myUiPreloadTask.getAtlasTask().getSpriteTree() == null) {
                AppException error = myUiPreloadTask.getAtlasTask().getError();
                if ("outOfMemory".equals(error.getId())) {
                    Crashlytics.setString("source", "UiAtlas load error");
                    Crashlytics.setString("uiDpiId", DeviceMetrics.dpiIds[DeviceMetrics.dpiId]);
                    throw (OutOfMemoryError) error.getCause();
                }
                App.this.error = new AppException("error", "" + myUiPreloadTask.dpiId);
                App.this.error.setInternalMessage("uiAtlas load error, error=" + error + ", dpiId=" + myUiPreloadTask.dpiId);
                onLoad.dispatch(null);
                return;
            }
            // afterPreload touches stage and view objects, so it runs on the GL thread rather than
            // in this callback.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    afterPreloadFinish();
                }
            };
            getThreadController().post(runnable);
        }

        // dispose() can run between the post and this call, so the flag is checked again before
        // finishing the launch.
        private void afterPreloadFinish() {
            if (myIsDisposing) {
                return;
            }
            afterPreload();
        }
    };
    /**
     * Handles the first GL surface creation. It removes itself first, so later surface recreations
     * do not reach it, then builds the GL preload, creates the model and view controller, shows
     * the wait screen, starts the UI atlas load and, if the location is known, sets up the stage.
     */
    private EventListener myOnGlSurfaceCreated = new EventListener() {

        @Override
        public void onEvent(Object e) {
            onFinish((Event) e);
        }

        public void onFinish(Event e) {
            if (debug) {
                Logger.logDebug("App.onGLSurfaceCreated()");
            }
            myView.glView.onSurfaceCreated.remove(myOnGlSurfaceCreated);
            // myLocationKnownTask is started here and done in glOnStageTexturesLoaded, so the GL
            // preload cannot finish before the stage is initialised and the landscape load has
            // been queued.
            myGlPreloadTask = new CompositeTask();
            myGlPreloadTask.setName("App.myGlPreloadTask");
            myLocationKnownTask = new ManualTask();
            myLocationKnownTask.setName("App.myLocationKnownTask");
            myGlPreloadTask.add(myLocationKnownTask);
            myLocationKnownTask.start();
            myPreloadTask.add(myGlPreloadTask);
            if (mySurfaceCreatedTask == null) {
                Logger.logSevere("App.onGLSurfaceCreated() called for the second time");
                return;
            }
            // The model is created exactly once; a second creation would leave listeners bound to
            // the first model.
            if (myModel != null) {
                throw new RuntimeException("myModel is already created");
            }
            // Debug season and weather overrides from the host apply to the new model before
            // playback starts.
            myModel = new AppModel(myPlatform);
            myModel.getMomentModel().day.setDebugSeasonId(Host.geti().debugSeasonId);
            myModel.getMomentModel().weatherController.setDebugWeather(Host.geti().debugWeather);
            myModel.setPlay(true);

            myViewController = new ViewController(App.this);

            myYoLibrary = YoLibrary.create(Thread.currentThread());
            RenderContext renderContext = myView.getStage().getRenderContext();
            // The dpi id is detected before the UI atlas task is created, as the atlas and render
            // context use it.
            DeviceMetrics.dpiId = DeviceMetrics.detectDpiId(myContext);
            renderContext.setDpiId(DeviceMetrics.dpiId);

            // The wait screen is added to the stage and started here so progress shows while the
            // rest of the preload runs; dispose() clears myView.waitScreen.
            WaitScreenController controller = new WaitScreenController(getView().getRenderer());
            controller.name = "WaitScreenController.App";
            myController.setWaitScreenController(controller);
            WaitScreen screen = controller.getWaitScreen();
            Stage stage = getView().getStage();
            stage.name = "App stage";
            stage.addChild(screen);
            screen.setVisible(true);
            myView.waitScreen = screen;
            controller.start();

            myUiPreloadTask = createUiPreloadTask();
            myUiPreloadTask.onFinishCallback = myOnUiPreloadFinish;
            myGlPreloadTask.add(myUiPreloadTask, true, "successive");

            stage.setBackgroundColor(1146545);
            // When onLocationKnown already stored an id, the stage is set up now;
            // myIsGlLocationKnown makes any second call log a failure and return.
            if (myLocationId != null) {
                glOnLocationKnown();
            }

            // The surface task is marked done on the main thread, after this handler has added its
            // own tasks to the preload.
            RsSystemContext.geti().mainThread.enqueue(() -> afterSurfaceCreated());
        }

        // A null task means the surface was already handled; otherwise it is marked done once and
        // cleared.
        private Unit afterSurfaceCreated() {
            if (mySurfaceCreatedTask == null) {
                Logger.logSevere("App.onGLSurfaceCreated() called for the second time");
                return null;
            }
            if (myIsDisposing) {
                return null;
            }
            mySurfaceCreatedTask.done();
            mySurfaceCreatedTask = null;
            return null;
        }
    };
    /**
     * Runs when the post-splash interstitial ends, so the wait screen fades only after it.
     */
    private Runnable myAfterInterstitialRunnable = new Runnable() {
        @Override
        public void run() {
            afterPostSplashInterstitial();
        }
    };
    /**
     * Handles the server download of a launch-argument location missing from the collection. On
     * error or cancel it keeps the manager's current selection and throws when there is none; on
     * success it selects the downloaded id. Either way onLocationKnown adds its watcher while the
     * preload is still open, as the download is part of it.
     */
    private EventListener myOnInputLocationInfoLoad = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onFinish((Event) e);
        }

        public void onFinish(Event e) {
            LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) e).getTask();
            LocationManager locationManager = Host.geti().getModel().getLocationManager();
            task.onFinishSignal.remove(this);
            if (task.isCancelled() || task.getError() != null) {
                String selectedLocationId = locationManager.getSelectedId();
                if (selectedLocationId == null) {
                    throw new RuntimeException("onInputLocationInfoLoad.onFinish(), selectedId is null, error=" + task.getError() + ", cancelled=" + task.isCancelled());
                }
                onLocationKnown(selectedLocationId);
                return;
            }

            String id = task.getInfo().getId();
            locationManager.selectLocation(id);
            onLocationKnown(id);
        }
    };
    EventListener geoLocationAutoDetectListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onFinish((Event) e);
        }

        public void onFinish(Event e) {
            onGeoLocationAutoDetectFinish(e);
        }
    };
    EventListener ipLocationDetectListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onFinish((Event) e);
        }

        public void onFinish(Event e) {
            onIpLocationDetectFinish(e);
        }
    };
    /**
     * Forwards the UI atlas finish to onUiPreloadTaskFinish.
     */
    private Task.Callback myOnUiPreloadFinish = new Task.Callback() {
        @Override
        public void onFinish(TaskEvent e) {
            onUiPreloadTaskFinish(e);
        }
    };
    /**
     * Registered in finishPreload. A home or info change re-resolves the shown location and
     * landscape unless a location switch is already pending; a switch passes the new id and
     * current moment to the host's LocationMomentModel on the main thread.
     */
    private EventListener myOnLocationChange = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onFinish((Event) e);
        }

        public void onFinish(Event e) {
            if (myIsDisposing) return;
            LocationDelta delta = (LocationDelta) ((DataEvent) e).data;
            if ((delta.home || delta.info) && myLocationSelectTask == null) {
                resolveCurrentLocationAndLandscape(false);
            }
            if (delta.switched) {
                // the wallpaper shows the place the app shows, until its own return home
                String id = getModel().getLocation().getId();
                // The id and a fresh Moment are captured before the enqueue, so the queued update
                // uses the values of this change.
                Moment moment = new Moment();
                moment.assign(getModel().getMomentModel().moment);
                RsSystemContext.geti().mainThread.enqueue(() -> {
                    LocationMomentModel model = HostApp.getInstance().getLocationMomentModel();
                    if (model != null) model.setLocation(id, moment);
                    return null;
                });
            }
        }
    };
    /**
     * The shown location follows a selection made in the location manager (a back-stack pop).
     */
    private EventListener myOnLocationManagerChange = new EventListener() {
        @Override
        public void onEvent(Object e) {
            // Only deltas that change the selection matter; the resolve runs on the GL thread with
            // fading allowed.
            if (myIsDisposing || !((LocationManagerDelta) ((DataEvent) e).data).selection) return;
            getThreadController().post(() -> {
                if (!myIsDisposing) resolveCurrentLocationAndLandscape(true);
            });
        }
    };
    private EventListener myOnOptionsChange;

    {
        myOnOptionsChange = new EventListener() {
            @Override
            public void onEvent(Object e) {
                onFinish((Event) e);
            }

            public void onFinish(Event e) {
                // Any options change re-reads shake, parallax and volume settings.
                onOptionsChange(e);
            }
        };
    }

    private WaitScreen.FinishCallback myWaitScreenFinishCallback;

    {
        myWaitScreenFinishCallback = new WaitScreen.FinishCallback() {

            @Override
            public void onFinish(boolean success) {
                // The success flag is ignored; the wait-screen-gone signal always follows.
                onWaitScreenFinish(success);
            }

        };
    }

    private EventListener myOnLicenseChange;

    {
        myOnLicenseChange = new EventListener() {
            @Override
            public void onEvent(Object e) {
                onFinish((Event) e);
            }

            // Registered in afterPreload, after the stage exists, so handleLicenseChange can
            // update the model and invalidate the stage.
            public void onFinish(Event o) {
                if (myIsDisposing) return;
                handleLicenseChange();
            }
        };
    }

    /**
     * Location select task finish callback, selects the location the task has resolved
     */
    private Task.Callback myOnLocationSelectFinish;

    {
        myOnLocationSelectFinish = new Task.Callback() {
            @Override
            public void onFinish(TaskEvent o) {
                // The field is cleared only when it still refers to this task, so a replaced task
                // finishing late does not drop the newer pending switch.
                LocationSelectTask task = (LocationSelectTask) o.getTask();
                if (task == myLocationSelectTask) {
                    myLocationSelectTask = null;
                }
                if (task.isCancelled() || task.getError() != null) return;
                String locationId = task.getLocationId();
                LocationManager lm = Host.geti().getModel().getLocationManager();
                // The resolved id is selected, fixed as home when it is the home id, and the
                // thread timer is revalidated after the manager applies it.
                lm.selectLocation(locationId, Location.ID_HOME.equals(locationId));
                lm.apply();
                getThreadController().getTimer().validate();
            }

        };
    }

    private EventListener myOnShake;

    {
        myOnShake = new EventListener() {
            @Override
            public void onEvent(Object e) {
                onFinish((Event) e);
            }

            public void onFinish(Event e) {
                handleShake(e);
            }
        };
    }

    /**
     * Weather timer tick callback
     */
    private EventListener myOnWeatherTick;

    {
        myOnWeatherTick = new EventListener() {
            @Override
            public void onEvent(Object e) {
                onFinish((Event) e);
            }

            public void onFinish(Event e) {
                // After dispose() the view is gone and there is no thread controller, so the tick
                // does nothing.
                if (getThreadController() == null) return;
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        updateView();
                    }

                };
                getThreadController().post(runnable);
            }

            // Runs on the GL thread, where the view controller refreshes the shown weather.
            private void updateView() {
                myViewController.update();
            }
        };
    }

    /**
     * Reset-to-home timer tick callback
     */
    private EventListener myOnResetToHomeTick;

    {
        myOnResetToHomeTick = new EventListener() {
            @Override
            public void onEvent(Object e) {
                onFinish((Event) e);
            }

            // The signal fires on the timer's thread first; the home switch then runs on the GL
            // thread if it still exists.
            public void onFinish(Event e) {
                Logger.logDebug("onResetToHomeTick");
                onResetToHome.dispatch(null);
                if (getThreadController() == null) return;
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        resetToHome();
                    }

                };
                getThreadController().post(runnable);
            }

            // Switches to home with update false, then, if location changes are allowed, tells
            // onLocationChangeSignal listeners on the main thread.
            private void resetToHome() {
                atomicSelectLocation(Location.ID_HOME, false);
                if (myIsLocationChangeAllowed) {
                    RsSystemContext.geti().mainThread.enqueue(() -> {
                        onLocationChangeSignal.dispatch(new Event(Event.CHANGE));
                        return null;
                    });
                }
            }
        };
    }

    private EventListener myOnInvalidateRequest;

    {
        myOnInvalidateRequest = new EventListener() {
            @Override
            public void onEvent(Object e) {
                onFinish((Event) e);
            }

            public void onFinish(Event event) {
                if (myIsDisposing) return;
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        invalidateView();
                    }

                };
                getThreadController().post(runnable);
            }

            private void invalidateView() {
                getView().stageView.invalidate();
            }
        };
    }

    /**
     * The stuck-launch timer starts at once with 60000 ms; its listener removes itself on the
     * first tick and reports "Launch stuck" unless developer logging is on or the device matches
     * the listed exclusions.
     */
    public App(Context context, String platform) {
        myPlatform = platform;

        // it's for fighting Launch Stuck problem, not reported for TrendMicro and vivo X9 devices
        myLaunchStuckTimer = new Timer(60000L, 1);
        myLaunchStuckTimer.onTick.add(new EventListener() {
            @Override
            public void onEvent(Object e) {
                onFinish((Event) e);
            }

            public void onFinish(Event e) {
                myLaunchStuckTimer.onTick.remove(this);
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                boolean trendMicro = "TrendMicro".equals(manufacturer) || "vivo X9".equals(model);
                if (!trendMicro && !Logger.debugLogging) {
                    Crashlytics.setLong("launch count", AppOptions.getLaunchCount());
                    Crashlytics.setString("myGlPreloadTask", myGlPreloadTask == null ? "null" : myGlPreloadTask.toString());
                    Crashlytics.logException(new IllegalStateException("Launch stuck"));
                }
            }
        });
        myLaunchStuckTimer.start();
        this.myContext = context;
        myStartMs = System.currentTimeMillis();
    }

    /**
     * Sets myIsDisposing first, so every posted step that checks it returns early. If startPreload
     * never ran, only the stuck timer is stopped. Otherwise the GL thread is shut down before
     * tasks, timers, ad controllers, detectors, listeners, fonts, atlases, library, stage, view
     * and model are released, and a main-thread check then reports leftover bitmaps and pixel
     * buffers.
     */
    public void dispose() {
        if (debug) {
            Logger.logDebug("App.dispose(), this=" + this);
        }
        myIsDisposing = true;

        // it's for fighting Launch Stuck problem
        if (myLaunchStuckTimer != null) {
            myLaunchStuckTimer.stop();
            myLaunchStuckTimer = null;
        }

        if (myView == null) {
            // nothing created yet
            return;
        }
        // The GL thread is shut down before tasks are cancelled and objects disposed, so its
        // queued work does not run against released objects.
        ThreadController threadController = myView.glView != null ? myView.glView.getThreadController() : null;
        if (threadController != null) {
            threadController.shutdown(true);
        }
        if (myPreloadTask != null) {
            myPreloadTask.cancel();
            myPreloadTask = null;
        }
        // Timers, shake detector and orientation tracker exist whenever myView does, since
        // startPreload creates them together.
        myWeatherTimer.onTick.remove(myOnWeatherTick);
        myWeatherTimer.stop();
        myWeatherTimer = null;
        myResetToHomeTimer.onTick.remove(myOnResetToHomeTick);
        myResetToHomeTimer.stop();
        myResetToHomeTimer = null;
        if (myLocationSelectTask != null) {
            myLocationSelectTask.cancel();
            myLocationSelectTask = null;
        }
        if (myLandscapePreloadTask != null) {
            myLandscapePreloadTask.cancel();
            myLandscapePreloadTask = null;
        }
        if (myLandscapeSelectTask != null) {
            myLandscapeSelectTask.cancel();
            myLandscapeSelectTask = null;
        }
        if (myGdprController != null){
            myGdprController.dispose();
            myGdprController = null;
        }
        if (myBannerController != null) {
            myBannerController.dispose();
            myBannerController = null;
        }
        if (myInterstitialController != null) {
            myInterstitialController.dispose();
            myInterstitialController = null;
        }
        if (myInterstitialOwner != null) {
            myInterstitialOwner.dispose();
            myInterstitialOwner = null;
        }
        myShakeDetector.onShake.remove(myOnShake);
        myShakeDetector.setActive(false);
        myShakeDetector = null;
        myOrientationTracker.setActive(false);
        HostModel hostModel = Host.geti().getModel();
        hostModel.getLicenseManager().onChange.remove(myOnLicenseChange);
        // The options listener is registered only in onContentReady, so it is removed only if
        // present.
        if (Options.getRead().onChange.has(myOnOptionsChange)) {
            Options.getRead().onChange.remove(myOnOptionsChange);
        }
        myController.dispose();
        if (mySoundManager != null) {
            mySoundManager.dispose();
            mySoundManager = null;
        }
        if (myView.getStage() != null) {
            RenderContext renderContext = myView.getStage().getRenderContext();
            if (renderContext.fontManager != null) {
                renderContext.fontManager.dispose();
                renderContext.fontManager = null;
            }
        }
        if (tutorialAtlasTask != null) {
            SpriteTree spriteTree = tutorialAtlasTask.getSpriteTree();
            if (spriteTree != null) {
                spriteTree.dispose();
            }
            tutorialAtlasTask = null;
        }
        if (myYoLibrary != null) {
            myYoLibrary.dispose();
            myYoLibrary = null;
        }
        // The stage is disposed here only when no stage view was created for it.
        if (myStageController != null) {
            YoStage stage = myStageController.getStage();
            myStageController.dispose();
            myStageController = null;
            if (myView.stageView == null) {
                stage.dispose();
            }
        }
        myView.waitScreen = null;
        myView.dispose();
        myView = null;
        // myModel is null when the surface never appeared, in which case the location listeners
        // were never added either.
        if (myModel != null) {
            myModel.getLocation().onChange.remove(myOnLocationChange);
            Host.geti().getModel().getLocationManager().onChange.remove(myOnLocationManagerChange);
            myViewController.dispose();
            myViewController = null;
            myModel.dispose();
            myModel = null;
        }
        myController = null;
        // report bitmaps and pixel buffers left in memory after dispose
        RsSystemContext.geti().mainThread.enqueue(() -> checkLeaksAfterDispose());
        myContext = null;
    }

    /**
     * Runs on the main thread after dispose, and only when leak checks are on and the host is not
     * shutting down, so objects still owned by the host are not reported.
     */
    private static Unit checkLeaksAfterDispose() {
        if (Logger.leakCheckEnabled && !Host.geti().isShuttingDown()) {
            if (!BitmapManager.getInstance().describeEntries().isEmpty()) {
                Logger.logDebug("BitmapManager...\n" + BitmapManager.getInstance().describeEntries());
                Crashlytics.setString("items", BitmapManager.getInstance().describeEntries());
                Logger.logSevere("App.dispose() Items left in BitmapManager");
            }
            if (PixelBuffer.getTrackedCount() > 0L) {
                Logger.logDebug("PixelBuffer.keys...\n" + PixelBuffer.describeTracked());
                Crashlytics.setString("buffers", PixelBuffer.describeTracked());
                Logger.logSevere("App.dispose() Pixel buffers left in memory.");
            }
        }
        return null;
    }

    public void onCreate() {
        if (debug) {
            Logger.logDebug("App.onCreate()");
        }
    }

    /**
     * Marks preloading at once so onStart and onStop skip content, then startPreload runs after
     * three successive main-thread enqueues, each behind whatever was queued before it.
     */
    public void preload(ViewGroup glViewParent) {
        myIsPreloading = true;
        RsSystemContext.geti().mainThread.enqueue(() -> schedulePreload(glViewParent));
    }

    private Unit schedulePreload(final ViewGroup glViewParent) {
        RsSystemContext.geti().mainThread.enqueue(() -> schedulePreloadLater(glViewParent));
        return null;
    }

    private Unit schedulePreloadLater(final ViewGroup glViewParent) {
        RsSystemContext.geti().mainThread.enqueue(() -> runPreload(glViewParent));
        return null;
    }

    private Unit runPreload(final ViewGroup glViewParent) {
        startPreload(glViewParent);
        return null;
    }

    /**
     * Creates the view, controller, shake detector, orientation tracker, both 60 s timers and the
     * sound manager, calls beforeHostLoad, then starts the preload with only the host-ready task
     * in it. The finish callback is set before start so an early finish is not missed.
     */
    private void startPreload(final ViewGroup glViewParent) {
        if (debug) {
            Logger.logDebug("App.startPreload(), role=" + myRole);
        }
        Logger.logDebug(Logger.describeEnvironment());
        myView = new AppView(this);
        myController = new AppController(this);
        myShakeDetector = new ShakeDetector();
        // the phone's tilt, the source of the landscape's parallax
        myOrientationTracker = new OrientationTracker();
        myOrientationTracker.setEnabled(AppPreferences.isParallaxEnabled());
        myWeatherTimer = new Timer(60000L, 1);
        myWeatherTimer.onTick.add(myOnWeatherTick);
        myResetToHomeTimer = new Timer(60000L, 1);
        myResetToHomeTimer.onTick.add(myOnResetToHomeTick);
        mySoundManager = new SoundManager(myContext, "sound");
        mySoundManager.setVolume(VolumeSettings.getVolume());
        beforeHostLoad();

        myGlViewParent = glViewParent;
        myPreloadTask = new CompositeTask();
        myPreloadTask.setName("MainActivity.preload task");

        // finished when the host is ready
        myHostReadyTask = new ManualTask();
        myHostReadyTask.start();
        myPreloadTask.add(myHostReadyTask);

        // preload Host engine
        final App b = this;

        // Host.onReady runs afterHostReady once the host is ready.
        Runnable r2 = new Runnable() {
            @Override
            public void run() {
                b.afterHostReady();
            }
        };

        Host.geti().onReady(r2);

        myPreloadTask.onFinishCallback = myOnPreloadFinish;
        myPreloadTask.start();
    }

    /**
     * onHostReady runs before the host task is marked done, so the tasks it adds keep the preload
     * open.
     */
    private void afterHostReady() {
        onHostReady();
        myHostReadyTask.done();
    }

    /**
     * Decides consent, banner and post-splash interstitial for free licences, creates and attaches
     * the GL view, starts waiting for its surface, and picks the first location: a launch
     * argument, the previous selection, or detection.
     */
    private void onHostReady() {
        if (debug) Logger.logDebug("App.onHostReady()");
        if (myIsDisposing) return;
        final RemoteConfig remoteConfig = Host.geti().getRemoteConfig();
        if (HostModel.isGdprEnabled() && remoteConfig.getBoolean("support_gdpr")){
            myGdprController = new GdprController(this);
        }

        boolean isFree = Host.geti().getModel().getLicenseManager().isFree();
        // Ads are set up only for free licences outside screenshot, test, no-ads and limited
        // modes; with GDPR the banner waits for consent, otherwise it starts now.
        if (isFree && !Logger.isScreenshotMode && !Logger.isTestMode && !HostModel.noAds && !DeviceMetrics.isLimitedMode) {
            if (myGdprController != null) {
                myGdprController.start();
                myGdprTask = new GdprConsentTask(getContext());
                myGdprTask.onFinishCallback = myOnGdprTaskFinish;
                myGdprTask.start();
            }
            else {
                onConsentKnown();
            }
            boolean psi = remoteConfig.getBoolean(POST_SPLASH_INTERSTITIAL);
            long launchCount = AppOptions.getLaunchCount();
            long launchCountThreshold = remoteConfig.getLong(PSI_MINIMAL_LAUNCH_COUNT);
            // The interstitial needs the primary role, the remote flag, enough launches, launch
            // arguments that allow it and a network. Example: display timeout 3600 s gives 3600000
            // ms; if last shown at T it is allowed again only once now exceeds T + 3600000, and
            // never having been shown also allows it.
            if (myRole == ROLE_PRIMARY && psi && launchCount >= launchCountThreshold && launchArguments.interstitialAllowed && RsSystemContext.geti().isOnline()) {
                long t = TimeUtils.now();
                long displayTimeOutMs = remoteConfig.getLong(PSI_DISPLAY_TIMEOUT_SECONDS) * 1000L;
                long loadTimeOutMs = remoteConfig.getLong(PSI_LOAD_TIMEOUT_SECONDS) * 1000L;
                long lastDisplayTimeMs = InterstitialOptions.getLastDisplayTime();
                boolean noTimeouts = TimeUtils.isUndefined(lastDisplayTimeMs) || t > lastDisplayTimeMs + displayTimeOutMs;
                if (noTimeouts) {
                    // post-splash interstitial
                    postSplashInterstitialTask = new PostSplashInterstitialTask(this);
                    postSplashInterstitialTask.loadTimeoutMs = loadTimeOutMs;
                    myPreloadTask.add(postSplashInterstitialTask, true);
                }
            }
        }

        onHostReadySignal.dispatch(null);

        AppGlView rootView = new AppGlView(this);
        myView.glView = rootView;
        myView.surfaceView = rootView;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A forced size of -1 keeps MATCH_PARENT in that direction.
        if (Logger.forcedViewWidth != -1) {
            layoutParams.width = Logger.forcedViewWidth;
        }
        if (Logger.forcedViewHeight != -1) {
            layoutParams.height = Logger.forcedViewHeight;
        }
        myGlViewParent.addView(rootView, layoutParams);
        // task waiting for initial (first) Surface Created event
        mySurfaceCreatedTask = new ManualTask();
        mySurfaceCreatedTask.setName("Surface Created");
        mySurfaceCreatedTask.start();

        rootView.onSurfaceCreated.add(myOnGlSurfaceCreated);

        if (Logger.debugLogging) {
            rootView.debugController.setSoundManager(mySoundManager);
            rootView.setDebugFlags(3);
        }
        if (mySurfaceCreatedTask != null) {
            myPreloadTask.add(mySurfaceCreatedTask);
        }

        LocationManager locationManager = Host.geti().getModel().getLocationManager();
        // In the time-slider role an existing selection is replaced by home, fixed as home.
        if (locationManager.getSelectedId() != null && Utils.equal(Integer.valueOf(myRole), Integer.valueOf(ROLE_TIMESLIDER))) {
            locationManager.selectLocation(Location.ID_HOME, true);
        }

        // The raw launch id is selected and stored, while its resolved form is what the info
        // collection is looked up by.
        if(launchArguments.locationId != null){
            String locationId = locationManager.resolveId(launchArguments.locationId);
            boolean fixedHome = Location.ID_HOME.equals(launchArguments.locationId);
            locationManager.selectLocation(launchArguments.locationId, fixedHome);
            locationManager.apply();
            // a fresh install opened on a place's link has no home yet: the IP lookup finds it in
            // the background, as the first launch does
            if (locationManager.getFixedHomeId() == null && locationManager.getIpLocationInfo() == null
                    && !locationManager.isIpLocationDetectTaskPending()) {
                locationManager.startIpLocationDetectTask();
            }
            LocationInfo info = LocationInfoCollection.geti().get(locationId);
            if(info != null){
                onLocationKnown(launchArguments.locationId);
            } else {
                //load info from the server by Id
                ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
                request.clientItem = "app";
                Task task = new LocationInfoDownloadTask(request, locationManager);
                task.onFinishSignal.add(myOnInputLocationInfoLoad);
                myPreloadTask.add(task, true);
            }
        } else {
            String selectedId = locationManager.getSelectedId();
            boolean locationKnown = selectedId != null;
            // A selected home with no fixed home id has no known place yet, so it takes the
            // first-location path.
            if (Location.ID_HOME.equals(selectedId) && locationManager.getFixedHomeId() == null) {
                locationKnown = false;
            }
            if (locationKnown) {
                // has previously selected location
                // if the app was paused long ago, fall back to home
                long pausedTime = AppOptions.getLastPauseTime();
                // Zero means no pause time was stored. Example: paused 180000 ms ago exceeds
                // 120000 ms, so home is selected instead of the last place; 60000 ms ago keeps it.
                if (pausedTime != 0) {
                    long timeSincePause = TimeUtils.now() - pausedTime;
                    if (timeSincePause > 120000L) {
                        selectedId = Location.ID_HOME;
                        locationManager.selectLocation(selectedId, true);
                        locationManager.apply();
                    }
                }

                // refresh geo-location in background
                if (locationManager.isGeoLocationEnabled()) {
                    GeoLocationMonitor monitor = (GeoLocationMonitor) locationManager.getGeoLocationMonitor();
                    final GeoLocationDetectTask task = new GeoLocationDetectTask(monitor);
                    task.onFinishSignal.add(new EventListener() {
                        @Override
                        public void onEvent(Object event) {
                            onGeoLocationUpdateFinish((Event) event);
                        }
                    });
                    task.start();
                }

                onLocationKnown(selectedId);
            } else {
                // no previously selected location
                // have to run geo-location auto detection or get city by IP
                onFirstLocationMissing();
            }
        }
    }

    private static void onGeoLocationUpdateFinish(Event event) {
        if (debug) Logger.logDebug("geo-location update task finished");
    }

    /**
     * Starts an IP lookup when none is stored or pending, then queues auto-detection; with no
     * detection task the first location is taken as unknown at once.
     */
    private void onFirstLocationMissing() {
        HostModel host = Host.geti().getModel();
        LocationManager locationManager = host.getLocationManager();
        Logger.logDebug("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.getIpLocationInfo());
        if (locationManager.getIpLocationInfo() == null && !locationManager.isIpLocationDetectTaskPending()) {
            locationManager.startIpLocationDetectTask();
        }
        myIsFirstLocationMissing = true;
        Task task = createLocationAutodetectTask();
        if (task == null) {
            onFirstLocationKnown(null);
            return;
        }
        myPreloadTask.add(task, true);
    }

    /**
     * Null before onHostReady creates the GL view and after dispose() drops the view.
     */
    public ThreadController getThreadController(){
        return myView == null || myView.glView == null ? null : myView.glView.getThreadController();
    }

    /**
     * Called when the ad consent is known
     */
    private void onConsentKnown(){
        // The banner controller is created once consent is known, or directly when no GDPR
        // controller exists.
        createBannerController();
    }

    private void createBannerController() {
        myBannerController = new BannerController(this);
        myBannerController.start();
    }

    /**
     * Clears preloading, disposes the preload task and returns if it was cancelled. Otherwise it
     * stops content if the app was stopped during preload, checks that the sky atlas, overcast
     * texture and first landscape all loaded, builds the stage view and screen, starts the stage
     * controller, and hands the landscape to the controller.
     */
    private void afterPreload() {
        if (myIsDisposing) {
            myLaunchStuckTimer.stop();
            return;
        }

        myIsPreloading = false;

        boolean wasCanceled = myPreloadTask.isCancelled();

        myPreloadTask.onFinishCallback = null;
        myPreloadTask.dispose();
        myPreloadTask = null;
        if(wasCanceled){
            if(debug) Logger.logDebug("App.afterPreload(), isPreloadCancelled");
            return;
        }

        // onStop skipped stopContent while preloading, so a stop that happened during the preload
        // is applied now.
        if (myIsStopped) {
            stopContent();
        }

        SpriteTreeLoadTask skyAtlasTask = myStageController.getStage().getTextureController().skyAtlasTask;
        if (skyAtlasTask.getSpriteTree() == null) {
            throw new RuntimeException("skyAtlas is null, task.error=" + skyAtlasTask.getError() + ", skyAtlasTask.cancelled=" + skyAtlasTask.isCancelled());
        }
        myView.createStageView();
        myView.stageView.yoStage = myStageController.getStage();
        myView.createScreen();

        TextureTask overcastTextureTask = myStageController.getStage().getTextureController().overcastTextureTask;
        if(overcastTextureTask.getTexture() == null){
            throw new RuntimeException("Overcast texture missing, error=" + overcastTextureTask.getError());
        }

        HostModel host = Host.geti().getModel();
        updateLimitedDaysCount();
        host.getLicenseManager().onChange.add(myOnLicenseChange);

        myStageController.start();

        if (myLandscapePreloadTask.isRunning()) {
            throw new IllegalStateException("landscapeTask is still running");
        }
        if (myLandscapePreloadTask.landscape == null) {
            throw new RuntimeException("landscape missing, landscapeId=" + myLandscapePreloadTask.landscapeId);
        }
        Landscape landscape = myLandscapePreloadTask.landscape;
        if (landscape.info == null) {
            throw new IllegalStateException("landscape.info is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
        }
        // The landscape itself stays with the controller; only the loading task is released.
        myLandscapePreloadTask.dispose();
        myLandscapePreloadTask = null;

        // add loaded content
        myController.setLandscape(landscape);

        finishPreload();
    }

    /**
     * Calls the subclass hook, ends the stuck-launch check, applies launch-argument day and time
     * where non-zero, registers location listeners, resolves location and landscape, starts host
     * jobs, and enqueues onContentReady.
     */
    private void finishPreload() {
        onContentLoaded();
        if (myLaunchStuckTimer != null) {
            myLaunchStuckTimer.stop();
            myLaunchStuckTimer = null;
        }

        Moment moment = myModel.getMomentModel().moment;
        long day = launchArguments.localDay;
        long time = launchArguments.localTime;
        // Zero means the argument was not given, so the moment keeps its own day or time.
        if (day != 0) {
            moment.setLocalDay(day);
        }
        if (time != 0) {
            moment.setLocalTime(time);
        }
        moment.apply();

        getModel().getLocation().onChange.add(myOnLocationChange);
        Host.geti().getModel().getLocationManager().onChange.add(myOnLocationManagerChange);

        resolveCurrentLocationAndLandscape(false);

        yo.host.HostApp.geti().getJobsController().start();

        RsSystemContext.geti().mainThread.enqueue(() -> deferContentReady());
    }

    private Unit deferContentReady() {
        onContentReady();
        return null;
    }

    /**
     * Called when content and state are ready
     */
    private void onContentReady() {
        if (myIsDisposing) return;

        myShakeDetector.setActive(true);
        myOrientationTracker.setActive(true);
        myShakeDetector.onShake.add(myOnShake);

        myShakeDetector.setEnabled(AppOptions.isShakeEnabled());

        myIsLoaded = true;
        onLoad.dispatch(null);

        // discard digests once for users upgrading from older versions
        if (AppOptions.getPreviousVersionCode() < 461 && !AppOptions.isDigestsDiscarded()) {
            AppOptions.setDigestsDiscarded();
            discardDigestsForAllLocations();
        }

        if (AppOptions.getPreviousVersionCode() < 535 && !AppOptions.isRegionsUpgraded()) {
            Logger.logDebug("Upgrading regions");
            AppOptions.setRegionsUpgraded();
            discardDigestsForAllLocations();
        }
        updateShakeEnabled();

        Options options = Options.getRead();
        options.onChange.add(myOnOptionsChange);

        if (myRole == ROLE_PRIMARY && !AdOptions.isInterstitialDisabled()){
            myInterstitialController = new InterstitialController(this, getInterstitialOwner());
            myInterstitialController.start();
        }
        // the post-splash interstitial is shown only while the app is visible
        if (postSplashInterstitialTask != null && !myIsStopped && !myIsPaused
                && (postSplashInterstitialTask.isLoaded() || myInterstitialController != null)) {
            InterstitialOptions.markShown();
            if (postSplashInterstitialTask.isLoaded()) {
                postSplashInterstitialTask.show(myAfterInterstitialRunnable);
            } else {
                myInterstitialController.showYoInterstitial(myAfterInterstitialRunnable);
            }
            return;
        }
        requestWaitScreenFadeOut();
    }

    private void afterPostSplashInterstitial() {
        requestWaitScreenFadeOut();
    }

    /**
     * The fade is posted to the GL thread and then deferred to the next rendered frame.
     */
    private void requestWaitScreenFadeOut() {
        if (myIsDisposing) return;
        final App b = this;
        Runnable r0 = new Runnable() {
            @Override
            public void run() {
                b.scheduleWaitScreenFadeOut();
            }
        };
        getThreadController().post(r0);
    }

    private void scheduleWaitScreenFadeOut() {
        if (myIsDisposing) return;
        final App b = this;
        Runnable r0 = new Runnable() {
            @Override
            public void run() {
                b.fadeOutWaitScreen();
            }
        };
        getView().getRenderer().nextFrameActions.add(r0);
    }

    private void fadeOutWaitScreen() {
        if(myIsDisposing) return;
        // The finish callback leads to onWaitScreenGone on the main thread.
        getView().waitScreen.fadeOut(myWaitScreenFinishCallback);
    }

    /**
     * The UI atlas task can include the tutorial atlas, loaded unless all four hints are shown, or
     * always in screenshot, test or debug-logging modes; limited mode never loads it.
     */
    private UiAtlasLoadTask createUiPreloadTask() {
        final Renderer renderer = getView().getRenderer();
        if (renderer == null) {
            throw new RuntimeException("PixiRenderer is null");
        }
        UiAtlasLoadTask uiAtlasTask = new UiAtlasLoadTask(renderer);
        uiAtlasTask.setName("App.myUiPreloadTask");
        if (!DeviceMetrics.isLimitedMode) {
            boolean noTutorial = AppOptions.isWelcomeShown() && AppOptions.isSwipeHintShown() && AppOptions.isTimeHintShown() && AppOptions.isLocationHintShown();
            if (!noTutorial || Logger.isScreenshotMode || Logger.isTestMode || Logger.debugLogging) {
                SpriteTreeLoadTask tutorialTask = new SpriteTreeLoadTask(renderer, "tutorial");
                tutorialTask.mode = 1;
                tutorialAtlasTask = tutorialTask;
                uiAtlasTask.add(tutorialTask);
            }
        }
        return uiAtlasTask;
    }

    /**
     * Logs the attempt, then picks geo-location detection only with Play services present (an
     * update-required status also counts), location services on and a monitor; otherwise the IP
     * lookup.
     */
    private Task createLocationAutodetectTask() {
        Bundle params = new Bundle();
        RsSystemContext.geti().analytics.logEvent("create_location_autodetect_task", params);

        LocationManager locationManager = Host.geti().getModel().getLocationManager();
        GeoLocationMonitor locationMonitor = (GeoLocationMonitor) locationManager.getGeoLocationMonitor();
        int googleServicesStatus = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getContext());

        boolean googleServicesAvailable = (googleServicesStatus == ConnectionResult.SUCCESS) ||
                (googleServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);

        if (!googleServicesAvailable || !LocationUtil.isLocationServiceEnabled(getContext()) || locationMonitor == null) {
            // Without geo-location the IP lookup gives the first location: home has no info
            // before it, and the stage can't start without one.
            Bundle params1 = new Bundle();
            RsSystemContext.geti().analytics.logEvent("location_detection_unavailable", params1);
            return createIpLocationDetectTask();
        }

        Bundle params1 = new Bundle();
        RsSystemContext.geti().analytics.logEvent("location_detection_available", params1);
        return createGeoLocationDetectTask();
    }

    /**
     * On API 23 and above a manual permission task runs first and the geo detect task follows it
     * with a 10000 ms timeout. The stuck-launch timer is stopped because the permission dialog
     * waits on the user; the permission task is done on any answer, granted or not.
     */
    private Task createGeoLocationDetectTask() {
        CompositeTask compositeTask = new CompositeTask();
        compositeTask.setName("GeoLocation auto-detect composite");

        if (Build.VERSION.SDK_INT >= 23) {
            // finished when the location permission request is answered
            myFirstLocationPermissionTask = new ManualTask();
            myFirstLocationPermissionTask.setName("App.myFirstLocationPermissionTask");
            compositeTask.add(myFirstLocationPermissionTask);
        }

        LocationManager locationManager = Host.geti().getModel().getLocationManager();
        GeoLocationMonitor locationMonitor = (GeoLocationMonitor) locationManager.getGeoLocationMonitor();
        if (locationMonitor == null) {
            throw new RuntimeException("locationMonitor is null");
        }
        GeoLocationDetectTask task = new GeoLocationDetectTask(locationMonitor);
        task.firstDetection = true;
        task.onFinishSignal.add(geoLocationAutoDetectListener);
        task.timeoutMs = 10000L;
        compositeTask.add(task, false, "successive");

        if (Build.VERSION.SDK_INT >= 23) {
            myFirstLocationPermissionTask.start();
            String[] permissions = Permissions.getLocationPermissions();
            myLaunchStuckTimer.stop();
            requestPermissions(permissions, new PermissionCallback() {
                @Override
                public void onResult(int[] grantResults) {
                    myFirstLocationPermissionTask.done();
                }
            });
        }

        return compositeTask;
    }

    private void onGeoLocationAutoDetectFinish(Event event) {
        GeoLocationDetectTask task = (GeoLocationDetectTask) ((TaskEvent) event).getTask();
        Logger.logDebug("onGeoLocationAutoDetectFinish()");
        // Geo-location is switched on only when detection succeeded; the result, possibly null
        // info, still becomes the first location.
        if (task.isSuccess()) {
            LocationManager locationManager = Host.geti().getModel().getLocationManager();
            locationManager.setGeoLocationEnabled(true);
        }
        onFirstLocationKnown(task.info);
    }

    /**
     * A stored IP result is used at once and an empty Task is returned for the preload; a pending
     * lookup task gets the listener; with neither, null is returned and the caller treats the
     * location as unknown.
     */
    private Task createIpLocationDetectTask() {
        LocationManager locationManager = Host.geti().getModel().getLocationManager();
        IpLocationInfo ipLocationInfo = locationManager.getIpLocationInfo();
        if (ipLocationInfo != null) {
            onFirstLocationKnown(LocationInfoCollection.geti().get(ipLocationInfo.getLocationId()));
            Task task = new Task();
            task.setName("App.createIpLocationDetectTask()");
            return task;
        }

        LocationInfoDownloadTask task = locationManager.getIpLocationDetectTask();
        if (task == null) {
            return null;
        }
        task.onFinishSignal.add(ipLocationDetectListener);

        return task;
    }

    private void onIpLocationDetectFinish(Event event) {
        LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) event).getTask();
        onFirstLocationKnown(task.getInfo());
    }

    /**
     * Called when the first location is detected, info may be null
     * @param info
     */
    private void onFirstLocationKnown(LocationInfo info) {
        if (myIsDisposing) return;
        myIsFirstLocationMissing = false;

        if (!myLaunchStuckTimer.isRunning() && !myIsStopped) {
            myLaunchStuckTimer.reset();
            myLaunchStuckTimer.start();
        }

        LocationManager lm = Host.geti().getModel().getLocationManager();
        Logger.logDebug("onFirstLocationKnown(), " + (info == null ? "info=null" : "location: " + info.formatTitleWithSubtitle() + ", id=" + info.getId()));
        lm.addFirstAutoDetectedLocation(info);
        lm.apply();
        RsSystemContext.geti().analytics.logEvent("on_first_location_known", null);

        Bundle params0 = new Bundle();
        RsSystemContext.geti().analytics.logEvent(lm.getFixedHomeId() != null ? "geo_location_found" : "geo_location_not_found", params0);

        Bundle params1 = new Bundle();
        params1.putString("found", TextUtil.formatBoolean(lm.getFixedHomeId() != null));
        RsSystemContext.geti().analytics.logEvent("geo_location_result", params1);

        // Reported as enabled only with Play services at SUCCESS, location services on and, on API
        // 23 and above, fine location granted.
        boolean enabled = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS ?
                LocationUtil.isLocationServiceEnabled(getContext()) : false;
        if (Build.VERSION.SDK_INT >= 23) {
            enabled = enabled && myContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        Bundle params2 = new Bundle();
        params2.putString("result", TextUtil.formatBoolean(enabled));
        RsSystemContext.geti().analytics.logEvent("geo_location_enabled", params2);

        // Nothing found: home falls back to the default place, whose info the preload downloads
        String homeId = lm.resolveHomeId();
        if (LocationInfoCollection.geti().get(homeId) == null) {
            downloadHomeInfo(homeId, 0);
            return;
        }
        onLocationKnown(Location.ID_HOME);
    }

    /**
     * The preload waits for the home's info: a failed download is tried again after a delay that
     * grows with each failure, up to a minute.
     */
    private void downloadHomeInfo(String homeId, long delayMs) {
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(homeId);
        request.clientItem = "app";
        Task task = new DelayedTask(delayMs, new LocationInfoDownloadTask(request, Host.geti().getModel().getLocationManager()));
        task.onFinishSignal.add(e -> {
            if (task.isSuccess()) onLocationKnown(Location.ID_HOME);
            else if (!task.isCancelled() && !myIsDisposing) downloadHomeInfo(homeId, Math.min(2 * delayMs + 1000, 60000));
        });
        myPreloadTask.add(task, true);
    }

    /**
     * The landscape watcher joins the preload before the GL step is posted, so the preload stays
     * open until the first landscape has loaded.
     */
    private void onLocationKnown(String locationId) {
        this.myLocationId = locationId;
        myLandscapeLoadWatcher = new ManualTask();
        myLandscapeLoadWatcher.setName("Load Landscape watcher");
        if (myPreloadTask == null && Logger.assertsEnabled) {
            throw new RuntimeException("myPreloadTask is null, myIsDisposing=" + myIsDisposing);
        }
        myPreloadTask.add(myLandscapeLoadWatcher);

        myLandscapeLoadWatcher.start();

        if(getThreadController() != null){
            final App b = this;
            getThreadController().post(new Runnable() {

                public void run() {
                    b.afterLocationKnown();
                }

            });
        }
    }

    private void afterLocationKnown() {
        if (myIsDisposing) return;
        glOnLocationKnown();
    }

    /**
     * Runs once: writes the id into the model's location, requires its info, applies the moment
     * model, creates the stage controller with the tilt tracker as parallax source, and queues the
     * stage texture load into the GL preload.
     */
    private void glOnLocationKnown() {
        if (myIsGlLocationKnown) {
            Logger.failWithStack("glOnLocationKnown() is already called");
            return;
        }
        myIsGlLocationKnown = true;

        Location location = myModel.getLocation();
        location.setId(myLocationId);
        if (myModel.getLocation().getInfo() == null) {
            throw new RuntimeException("LocationInfo is null, locationId=" + myModel.getLocation().getId() + ", resolvedLocationId=" + myModel.getLocation().getResolvedId());
        }
        // the day, season and weather follow the location before the stage reads them
        myModel.getMomentModel().apply();

        myStageController = new AppStageController(this);
        myStageController.setParallaxSource(myOrientationTracker);
        // The stage's own textures (the sky atlas first) load before the stage is set up, as its
        // init reads them.
        CompositeTask textureTask = myStageController.getYoStage().getTextureController().requestLoadTask();
        textureTask.onFinishCallback = e -> glOnStageTexturesLoaded(e);
        myGlPreloadTask.add(textureTask);
    }

    /**
     * A failed or cancelled texture load stops here; on success the stage is initialised, the
     * landscape load queued, and only then is location-known marked done.
     */
    private void glOnStageTexturesLoaded(TaskEvent e) {
        if (myIsDisposing || !e.getTask().isSuccess()) return;
        myStageController.init();
        loadLandscapeForLocation();

        myLocationKnownTask.done();
    }

    private void onUiPreloadTaskFinish(TaskEvent o) {
        Task task = o.getTask();
        // The GL step runs only for a successful, uncancelled load while the view is still alive.
        if (!isDisposing() && getThreadController() != null && !task.isCancelled() && task.getError() == null) {
            glOnUiPreloadFinish();
        }
    }

    /**
     * Gives the atlas to the library and stage sprite tree manager, releases the task, sets up
     * fonts for the wait screen, switches it to the progress page for the location, and after the
     * next frame signals onUiReady on the main thread.
     */
    private void glOnUiPreloadFinish() {
        WaitScreen screen = getView().waitScreen;
        if (debug) {
            Logger.logDebug("glOnUiPreloadFinish, myUiPreloadTask.isCancelled()=" + myUiPreloadTask.isCancelled());
        }
        if (myUiPreloadTask.isCancelled()) {
            return;
        }

        YoLibrary.get().setUiSpriteTree(myUiPreloadTask.getSpriteTree());

        SpriteTree spriteTree = myUiPreloadTask.getSpriteTree();
        getView().getStage().getSpriteTreeManager().add(spriteTree);

        myUiPreloadTask.release();
        myUiPreloadTask = null;

        RenderContext rendererController = myView.getStage().getRenderContext();
        FontManager fontManager = new FontManager(rendererController);
        rendererController.fontManager = fontManager;
        screen.mediumFontStyle = fontManager.getMediumFontStyle();
        screen.smallFontStyle = fontManager.getSmallFontStyle();
        screen.temperatureFontStyle = fontManager.getTemperatureFontStyle();

        ProgressWaitPage waitPage = screen.requestProgressPage();
        waitPage.setLocationId(myLocationId);

        screen.setPage(waitPage);
        getView().getStage().setBackgroundColor(0);

        final App b = this;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                b.afterUiPreloadRender();
            }
        };
        getView().getRenderer().nextFrameActions.add(runnable);
    }

    private void afterUiPreloadRender() {
        RsSystemContext.geti().mainThread.enqueue(() -> dispatchUiReady());
    }

    private Unit dispatchUiReady() {
        if (myIsDisposing) return null;

        onUiReady.dispatch(null);

        return null;
    }

    /**
     * The landscape id comes from the host model's mapping for the known location id.
     */
    private void loadLandscapeForLocation() {
        String landscapeId = Host.geti().getModel().findLandscapeId(myLocationId);
        loadLandscape(landscapeId, false);
    }

    /**
     * Request landscape loading
     * @param landscapeId
     * @param update
     */
    public void loadLandscape(String landscapeId, boolean update) {
        getThreadController().checkThread();
        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(myStageController.getStage(), landscapeId);
        final boolean update1 = update;
        task.onFinishCallback = new Task.Callback() {
            @Override
            public void onFinish(TaskEvent e) {
                onLandscapeLoadFinish(update1, e);
            }
        };

        myLandscapePreloadTask = task;

        if (!myGlPreloadTask.isFinished()) {
            myGlPreloadTask.add(task);
        } else {
            task.start();
        }

        ProgressWaitPage waitPage = getView().waitScreen.getProgressPage();
        if (waitPage != null) {
            waitPage.setLocationId(myLocationId);
        }
    }

    private void onLandscapeLoadFinish(final boolean update, TaskEvent e){
        boolean hasLandscape = e.getTask().isSuccess();
        // The preview flag is set only for an update whose load succeeded.
        myStageController.getStage().landscapePreview = update && hasLandscape;
        RsSystemContext.geti().mainThread.enqueue(() -> afterLandscapeLoad());
    }

    /**
     * The watcher is done on the main thread, which can let the whole preload finish.
     */
    private Unit afterLandscapeLoad() {
        if (myIsDisposing) return null;
        myLandscapeLoadWatcher.done();
        myLandscapeLoadWatcher = null;
        return null;
    }

    /**
     * Each stored location's server digest is discarded and the collection applied once at the
     * end.
     */
    private void discardDigestsForAllLocations() {
        Logger.logDebug("App.discardDigestsForAllLocations()...");
        for (Map.Entry<String,LocationInfo> entry : LocationInfoCollection.geti().getMap().entrySet()) {
            LocationInfo info = entry.getValue();
            ServerLocationInfo serverInfo = info.getServerInfo();
            Logger.logDebug("digest discarded: " + serverInfo.getId() + ", " + serverInfo.getName());
            serverInfo.discardDigest();
        }
        LocationInfoCollection.geti().apply();
    }

    private void onOptionsChange(Event event) {
        updateShakeEnabled();
        myOrientationTracker.setEnabled(AppPreferences.isParallaxEnabled());
        if (mySoundManager != null) {
            mySoundManager.setVolume(VolumeSettings.getVolume());
        }
    }

    private void updateShakeEnabled() {
        boolean shakeEnabled = AppOptions.isShakeEnabled();
        myShakeDetector.setEnabled(shakeEnabled);
    }

    public boolean isPaused() {
        return myIsPaused;
    }

    public boolean isStopped() {
        return myIsStopped;
    }

    /**
     * A second start logs a severe message. The stuck-launch timer restarts unless first location
     * detection is waiting; content resumes only once preload is over.
     */
    public void onStart() {
        if (debug) {
            Logger.logDebug("App.onStart()");
        }
        if (!myIsStopped) {
            Logger.logSevere("App.onStart(), already started");
        }
        myIsStopped = false;
        onStartSignal.dispatch(null);
        if (myLaunchStuckTimer != null && !myIsFirstLocationMissing) {
            myLaunchStuckTimer.reset();
            myLaunchStuckTimer.start();
        }

        if (!myIsPreloading && !myIsDisposing) {
            startContent();
        }
    }

    /**
     * Stops the stuck-launch timer; stopping content is left to afterPreload while preloading.
     */
    public void onStop() {
        if (debug) {
            Logger.logDebug("App.onStop()");
        }
        if (myIsStopped) {
            Logger.logSevere("App.onStop(), already stopped");
        }

        myIsStopped = true;

        onStopSignal.dispatch(null);

        if (myLaunchStuckTimer != null) {
            myLaunchStuckTimer.stop();
        }
        if (!myIsPreloading && !myIsDisposing) {
            stopContent();
        }
    }

    /**
     * resume and pause only set the flag and signal; afterStopContent reads it to decide whether
     * to pause rendering.
     */
    public void resume() {
        if (debug) {
            Logger.logDebug("App.resume()");
        }
        if (!myIsPaused) {
            Logger.logSevere("App.resume(), already resumed");
        }
        myIsPaused = false;
        onResumeSignal.dispatch(null);
    }

    public void pause() {
        if (debug) {
            Logger.logDebug("App.pause()");
        }
        if (myIsPaused) {
            Logger.logSevere("App.pause(), already paused");
        }
        myIsPaused = true;
        onPauseSignal.dispatch(null);
    }

    /**
     * Wakes input and the stage ticker, resumes the GL view, stops both timers, then on the GL
     * thread releases the controller's sleep and restarts model playback.
     */
    private void startContent() {
        if (debug) {
            Logger.logDebug("App.startContent()");
        }
        myShakeDetector.setActive(true);
        myOrientationTracker.setActive(true);

        stopWeatherTimer();

        stopResetToHomeTimer();

        getView().stageView.stage.ticker.setPaused(false);
        getView().glView.onResume();

        final App b = this;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                b.glStartContent();
            }
        };
        getThreadController().post(runnable);
    }

    private void glStartContent() {
        if(myIsDisposing){
            return;
        }
        myController.releaseSleep();
        myModel.setPlay(true);
    }

    /**
     * Input stops here; the controller sleeps and the model stops on the GL thread, then the main
     * thread pauses the GL view and ticker only if the app is also paused.
     */
    private void stopContent() {
        if (debug) {
            Logger.logDebug("App.stopContent()");
        }
        myShakeDetector.setActive(false);
        myOrientationTracker.setActive(false);

        final App b = this;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                b.glStopContent();
            }
        };
        getThreadController().post(runnable);
    }

    private void glStopContent() {
        if (myIsDisposing) {
            return;
        }
        if (debug) {
            Logger.logDebug("App.stopContent(), before myController.requestSleep()");
        }
        myController.requestSleep();
        myModel.setPlay(false);

        final App b = this;
        Runnable runnable = new Runnable() {
            public void run() {
                b.afterStopContent();
            }
        };
        RsSystemContext.geti().mainThread.post(runnable);
    }

    private void afterStopContent() {
        if (!myIsDisposing && myIsPaused) {
            getView().glView.onPause();
            getView().stageView.stage.ticker.setPaused(true);
        }
    }

    private void onWaitScreenFinish(boolean isFirstLaunch){
        afterWaitScreen();
    }

    private void afterWaitScreen() {
        RsSystemContext.geti().mainThread.enqueue(() -> dispatchWaitScreenGone());
    }

    private Unit dispatchWaitScreenGone() {
        if (myIsDisposing) return null;

        onWaitScreenGone.dispatch(null);
        return null;
    }

    public void dispatchCommand() {
        onCommand.dispatch(null);
    }

    /**
     * The licence's limited day count is passed to the weather controller.
     */
    private void updateLimitedDaysCount() {
        AppModel model = getModel();
        HostModel hostModel = Host.geti().getModel();
        int limitedDaysCount = hostModel.getLicenseManager().getLimitedDaysCount();
        model.getMomentModel().weatherController.setLimitedDaysCount(limitedDaysCount);
    }

    /**
     * Updates the day limit at once, then redraws the stage on the GL thread.
     */
    private void handleLicenseChange() {

        updateLimitedDaysCount();

        final App b = this;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                b.invalidateStage();
            }
        };
        getThreadController().post(runnable);
    }

    private void invalidateStage() {
        if(myIsDisposing) return;
        getView().stageView.invalidate();
    }

    /**
     * Selects the current location and its landscape if they differ from what is shown.
     * @param allowFade
     */
    public void resolveCurrentLocationAndLandscape(boolean allowFade) {
        if (myIsDisposing) return;

        if (myIsPreloading) {
            throw new IllegalStateException("still preloading");
        }

        HostModel hostModel = Host.geti().getModel();
        LocationManager lm = hostModel.getLocationManager();
        String selectedId = lm.getSelectedId();
        if (selectedId == null) {
            Logger.logSevere("resolveCurrentLocationAndLandscape(), locationManager.selectedId=null, skipped");
            return;
        }
        String itemId = getModel().getLocation().getId();
        String pendingId = myLocationSelectTask == null ? itemId : lm.resolveId(myLocationSelectTask.getLocationId());
        if (!Utils.equal(pendingId, selectedId)) {
            // select new location
            atomicSelectLocation(selectedId, allowFade);
            return;
        }

        // location select task is pending, so let it finish
        if (myLocationSelectTask != null) {
            return;
        }

        String landscapeId = getView().stageView.yoStage.getLandscape().info.getId();
        String pendingLandscapeId = myLandscapeSelectTask != null ? myLandscapeSelectTask.getLandscapeId() : landscapeId;
        String landscapeItemId = hostModel.findLandscapeId(selectedId);
        if (!Utils.equal(LandscapeInfo.normalizeId(pendingLandscapeId), LandscapeInfo.normalizeId(landscapeItemId))) {
            selectStageLandscape(landscapeItemId, allowFade);
        }
    }


    /**
     * Cancels a leftover preload landscape task, ignores null or already-shown ids, replaces any
     * pending location task, hands the new one to the transition controller, and updates the
     * progress page on the GL thread.
     */
    public void atomicSelectLocation(String id, final boolean update) {
        if (myIsPreloading) {
            throw new IllegalStateException("still preloading");
        }

        if (myLandscapePreloadTask != null) {
            Logger.failWithStack("myLandscapePreloadTask is not null for no reason, 2", Utils.formatStack(myLandscapePreloadTask.constructionStack));
            myLandscapePreloadTask.cancel();
            myLandscapePreloadTask = null;
        }
        if (id == null) {
            Logger.logSevere("atomicSelectLocation(), locationId=null, skipped");
            return;
        }
        if (Utils.equal(id, getModel().getLocation().getId())) return;

        final AppView uiStage;
        uiStage = getView();
        YoStage stageModel = uiStage.stageView.yoStage;
        LocationSelectTask task = new LocationSelectTask(stageModel, id);
        if (myLocationSelectTask != null) {
            myLocationSelectTask.cancel();
        }
        myLocationSelectTask = task;
        task.onFinishCallback = myOnLocationSelectFinish;
        myController.getTransitionController().waitFor(task, !update);

        final String resolvedId = Host.geti().getModel().getLocationManager().resolveId(id);
        final String itemId = id;

        Runnable r2 = new Runnable() {
            @Override
            public void run() {
                updateProgressPageLocation(uiStage, resolvedId, itemId);
            }

        };
        getThreadController().post(r2);
    }

    /**
     * The progress page shows the location only when its info is already in the collection,
     * otherwise it is given null.
     */
    private static void updateProgressPageLocation(AppView view, String resolvedId, String locationId) {
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        ProgressWaitPage waitPage = view.waitScreen.requestProgressPage();
        waitPage.setLocationId(info == null ? null : locationId);
    }

    /**
     * Stores the landscape for the current location and loads it asynchronously
     * @param landscapeId
     * @param update
     */
    public void selectLandscape(String landscapeId, boolean update) {
        selectLandscape(landscapeId, update, false);
    }

    /**
     * Main thread only. Stores the landscape on the location's city info, or for a geo location
     * with the global default on its geo info, skipping an unchanged id unless forced; then
     * applies the manager, records catalog landscapes as recent, and switches the stage on the GL
     * thread.
     */
    public void selectLandscape(String landscapeId, boolean update, boolean canForce) {
        Utils.checkMainThread();
        if (myIsPreloading) {
            throw new IllegalStateException("still preloading");
        }

        if (landscapeId == null) {
            return;
        }

        if (!Logger.allowContentLandscapes && landscapeId.startsWith("content")) {
            throw new IllegalArgumentException("content landscape is NOT supported at this level");
        }
        // store currently selected landscapeId
        Location location = getModel().getLocation();
        LocationManager lm = location.getManager();
        LocationInfo info = location.resolveCityInfo();
        boolean geoDefault = location.isGeoLocation() && "#global".equals(info.resolveLandscapeId());
        if (geoDefault) {

            GeoLocationInfo geoInfo = location.getGeoLocationInfo();

            if (Utils.equal(geoInfo.getLandscape(), landscapeId) && !canForce) return;

            info.setLandscapeId("#global");

            // store currently selected landscapeId
            geoInfo.setLandscape(landscapeId);
        } else {
            if (Utils.equal(info.getLandscapeId(), landscapeId) && !canForce) return;
            info.setLandscapeId(landscapeId);
        }
        info.apply();

        lm.invalidate();
        lm.apply();

        if (LandscapeCatalog.contains(landscapeId)) {
            AppOptions.addRecentLandscape(landscapeId);
        }

        final String landscapeId1 = landscapeId;
        final boolean update1 = update;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                glSelectLandscape(landscapeId1, update1);
            }
        };
        getThreadController().post(r);
    }

    private void glSelectLandscape(String landscapeId, boolean update) {
        if (myIsDisposing) {
            return;
        }
        selectStageLandscape(landscapeId, update);
    }

    /**
     * Starts selecting the landscape on the stage
     * @param landscapeId
     * @return
     */
    public YoStageLandscapeSelectTask selectStageLandscape(String landscapeId, boolean update) {
        if (myIsPreloading) {
            throw new IllegalStateException("still preloading");
        }

        if (myLandscapePreloadTask != null) {
            Logger.failWithStack("myLandscapePreloadTask is not null for no reason, 3", Utils.formatStack(myLandscapePreloadTask.constructionStack));
            myLandscapePreloadTask.cancel();
            myLandscapePreloadTask = null;
        }

        if (myLandscapeSelectTask != null) {
            if (Utils.equal(myLandscapeSelectTask.getLandscapeId(), landscapeId)) {
                return myLandscapeSelectTask;
            }
            myLandscapeSelectTask.cancel();
        }

        YoStage stageModel = myView.stageView.yoStage;
        myLandscapeSelectTask = new YoStageLandscapeSelectTask(stageModel, landscapeId);
        myLandscapeSelectTask.onFinishCallback = new Task.Callback() {
            @Override
            public void onFinish(TaskEvent e) {
                onLandscapeSelectFinish(e);
            }
        };

        myController.getTransitionController().waitFor(myLandscapeSelectTask, !update);
        return myLandscapeSelectTask;
    }

    private void onLandscapeSelectFinish(TaskEvent e) {
        myLandscapeSelectTask.dispose();
        myLandscapeSelectTask = null;
    }

    private void handleShake(Event event) {
        Logger.logDebug("onShake()");
        final App b = this;
        Runnable r = new Runnable() {

            @Override
            public void run() {
                b.glOnShake();
            }
        };
        getThreadController().post(r);
    }

    private void glOnShake() {
        if (isDisposing()) {
            return;
        }
    }

    /**
     * Requires a location id; reloads current weather and forecast with force set.
     */
    public void reloadWeather() {
        Location location = getModel().getLocation();
        if (location.getId() == null) {
            throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + myIsDisposing);
        }

        final LocationWeather weather = location.weather;
        weather.current.reload(true);
        weather.forecast.reload(true);

        if (periodicReloadEnabled && periodicReloadRunnable == null) {
            periodicReloadRunnable = new Runnable() {
                @Override
                public void run() {
                    weather.current.reload(true);

                    getThreadController().postDelayed(() -> reloadAgain(), 5000L);
                }

                private Unit reloadAgain() {
                    run();
                    return null;
                }
            };
            periodicReloadRunnable.run();
        }
    }

    public void startWeatherTimer() {
        myWeatherTimer.reset();
        myWeatherTimer.start();
    }

    public void stopWeatherTimer() {
        myWeatherTimer.stop();
    }

    public void startResetToHomeTimer() {
        myResetToHomeTimer.reset();
        myResetToHomeTimer.start();
    }

    public void stopResetToHomeTimer() {
        myResetToHomeTimer.stop();
    }

    /**
     * True while a native window is open on top of the app
     * @return
     */
    public boolean isNativeWindowOpen() {
        return myNativeWindowCounter > 0;
    }

    /**
     * Main thread only. Counts the window, signals it, and asks the controller to sleep on the GL
     * thread.
     */
    public void beforeNativeWindowOpen(){
        if (debug) {
            Logger.logDebug("App.beforeNativeWindowOpen(), myNativeWindowCounter=" + myNativeWindowCounter);
        }
        RsSystemContext.geti().mainThread.checkThread();
        myNativeWindowCounter++;
        onNativeWindowOpen.dispatch(null);
        final App b = this;
        Runnable r = new Runnable() {

            @Override
            public void run() {
                b.glBeforeNativeWindowOpen();
            }
        };
        getThreadController().post(r);
    }

    private void glBeforeNativeWindowOpen() {
        if (debug) {
            Logger.logDebug("App.beforeNativeWindowOpen(), before controller.requestSleep()");
        }
        if (myIsDisposing) return;
        getController().requestSleep();
    }

    /**
     * Only valid with no window open. Example: 3 slides sets the counter to 3 and requests sleep 3
     * times, so three closes release all three.
     */
    public void setNativeWindowCounter(final int numberOfSlides) {
        if (myNativeWindowCounter != 0) {
            Crashlytics.setLong("myNativeWindowCounter", (long) myNativeWindowCounter);
            throw new IllegalStateException("myNativeWindowCounter is not 0");
        }
        myNativeWindowCounter = numberOfSlides;
        onNativeWindowOpen.dispatch(null);
        final App b = this;
        Runnable r = new Runnable() {

            @Override
            public void run() {
                b.requestSleep(numberOfSlides);
            }
        };
        getThreadController().post(r);
    }

    private void requestSleep(int numberOfSlides){
        Logger.logDebug("requesting sleep, count=" + numberOfSlides);
        for(int i = 0; i < numberOfSlides; i++){
            getController().requestSleep();
        }
    }

    /**
     * Main thread only. A count below zero is reported and reset to 0; sleep is released on the GL
     * thread only while the view exists.
     */
    public void afterNativeWindowClosed(){
        if (debug) {
            Logger.logDebug("App.afterNativeWindowClosed(), myNativeWindowCounter=" + myNativeWindowCounter);
        }
        RsSystemContext.geti().mainThread.checkThread();
        myNativeWindowCounter--;
        if(myNativeWindowCounter < 0){
            Crashlytics.setInt("myNativeWindowCounter", myNativeWindowCounter);
            Crashlytics.logException(new IllegalStateException("myNativeWindowCounter < 0"));
            myNativeWindowCounter = 0;
        }
        onNativeWindowClose.dispatch(null);
        if (getThreadController() == null) return;
        final App b = this;
        Runnable r = new Runnable() {

            @Override
            public void run() {
                b.glAfterNativeWindowClosed();
            }
        };
        getThreadController().post(r);
    }

    private void glAfterNativeWindowClosed() {
        getController().releaseSleep();
    }

    public androidx.fragment.app.Fragment getFragment() {
        return myFragment;
    }

    public Activity getActivity() {
        // Null when no fragment is attached to this instance.
        return myFragment == null ? null : myFragment.getActivity();
    }

    public abstract void requestLocationPermission(PermissionCallback requestPermissionResultCallback);
    /**
     * Used by geo detection on API 23 and above; the callback must run on any answer, or the
     * permission task never finishes.
     */
    public abstract void requestPermissions(String[] permissions, PermissionCallback requestPermissionResultCallback);

    public abstract void requestPermission(int requestCode);

    protected void beforeHostLoad() {
        // to be implemented by App extensions, calls before Host load
    }
    /**
     * Called at the start of finishPreload, after the landscape is handed to the controller and
     * before launch-argument day and time are applied.
     */
    protected abstract void onContentLoaded();

    public InterstitialController getInterstitialController() {
        return myInterstitialController;
    }

    public InterstitialOwner getInterstitialOwner() {
        // Created lazily on first request and disposed in dispose().
        if (myInterstitialOwner == null) myInterstitialOwner = new InterstitialOwner(this);
        return myInterstitialOwner;
    }

    public AppController getController() {
        return myController;
    }
    public ViewController getViewController() {
        return myViewController;
    }

    public ShakeDetector getShakeDetector() {
        return myShakeDetector;
    }

    public SoundManager getSoundManager() {
        return mySoundManager;
    }

    public void setLocationChangeAllowed(boolean value) {
        myIsLocationChangeAllowed = value;
    }

    public AppModel getModel() {
        return myModel;
    }

    public AppView getView() {
        return myView;
    }

    public Context getContext() {
        return myContext;
    }
    /**
     * True while the app is preloading
     * @return
     */
    public boolean isPreloading() {
        return myIsPreloading;
    }

    public boolean isLoaded() {
        return myIsLoaded;
    }

    public boolean isDisposing() {
        return myIsDisposing;
    }

    /**
     * Zero if no any activity/fragment on top of the main
     * @return
     */
    public int getNativeWindowCounter() {
        return myNativeWindowCounter;
    }
    public AppStageController getStageController() {
        return myStageController;
    }

    public GdprController getGdprController() {
        return myGdprController;
    }

    public void setRole(int role) {
        myRole = role;
    }

    public int getRole() {
        return myRole;
    }

    /**
     * getActions, getExtras and getContentController each create their object on first call and
     * return the same one afterwards.
     */
    public AppActions getActions() {
        if (myActions == null) {
            myActions = new AppActions(this);
        }
        return myActions;
    }

    public AppExtras getExtras() {
        if (myExtras == null) {
            myExtras = new AppExtras(this);
        }
        return myExtras;
    }
    private ContentController myContentController;

    public ContentController getContentController() {
        if (myContentController == null) {
            myContentController = new ContentController(this);
        }
        return myContentController;
    }
}
