/*
 * Hosts the main screen: onCreateView builds an AppController and a set of helper controllers,
 * each lifecycle callback forwards to them, and onDestroyView detaches listeners and disposes them
 * again. Until the controller fires its ready event and afterAppReady sets appStarted, incoming
 * intents, activity results, new-intent input and landscape-organizer results are parked in
 * pending fields and replayed from there. Child screens such as launched activities, the
 * landscape-organizer fragment, the search panel and the location organizer are bracketed by
 * beginBlocking and endBlocking, and onPause only pauses the app while that counter is zero.
 * Results of launched activities come back through one shared ActivityResultHandler to one-shot
 * callbacks registered just before each launch, and work that touches the stage is posted to the
 * GL thread controller.
 */
package yo.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.deskclock.AlarmInitReceiver;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import kotlin.Unit;
import net.iharder.Base64;
import rs.lib.AppException;
import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.android.device.DeviceInfo;
import rs.lib.android.util.FileUtil;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.file.FilePurgeManager;
import rs.lib.geo.EarthPosition;
import rs.lib.locale.Platform;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.MimeTypes;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.activity.guide.Guide;
import yo.activity.guide.GuideController;
import yo.activity.guide.NewLandscapesGuide;
import yo.activity.guide.PhotoLandscapeGuide;
import yo.alarm.AlarmService;
import yo.alarm.lib.provider.AlarmInstance;
import yo.app.ActivityResultHandler;
import yo.app.PermissionCallback;
import yo.app.PermissionManager;
import yo.app.R;
import yo.app.model.AppModel;
import yo.app.display.AppSurfaceView;
import yo.app.location.header.SlidingPanel;
import yo.app.view.AppView;
import yo.app.controller.AppViewController;
import yo.app.view.ads.ExitAdController;
import yo.app.view.ads.InterstitialController;
import yo.host.HostApp;
import yo.host.HostSettings;
import yo.host.LocationPermissionWizard;
import yo.host.StorageAccessFlow;
import yo.host.geo.GeoLocationMonitor;
import yo.host.model.Distribution;
import yo.host.model.HostModel;
import yo.host.model.options.AppPreferences;
import yo.host.model.options.BrightnessOptions;
import yo.host.model.options.SkyEraserOptions;
import yo.host.storage.StorageMigrationTask;
import yo.host.ui.Alerts;
import yo.host.ui.SettingsController;
import yo.host.ui.landscape.LandscapeImportTask;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.LandscapeOrganizerArgs;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.content.ContentInfoReader;
import yo.host.ui.landscape.model.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.model.state.result.LandscapeOrganizerResult;
import yo.host.ui.location.organizer.LocationOrganizer;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.event.LandscapeResultEvent;
import yo.host.ui.location.organizer.event.OpenActivityEvent;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.panel.SearchPanel;
import yo.host.ui.toolbar.ToolbarController;
import yo.lib.gl.landscape.LandscapeIds;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.radar.RadarActivity;
import yo.radar.tile.foreca.ForecaRadar;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.view.ProgressView;

/**
 * Most lifecycle overrides run their body only when sDisabled is false and appController exists;
 * otherwise they just call the superclass, which also covers the early returns in onCreateView
 * that leave appController null.
 */
public class MainFragment extends ActivityHandler {
   /**
    * When true, onCreate, onCreateView, onNewIntent and onSaveInstanceState do nothing beyond the
    * superclass and the inflated root, and onBackPressed returns false; onStart and onStop still
    * register or remove the alarm listener.
    */
   private static boolean sDisabled;
   public static boolean debugLogging;
   private static boolean sFirstRun;
   private RelativeLayout mainContentLayout;
   /**
    * True when onCreate got no saved state; only then does onCreateView pass the launch intent to
    * handleIntent, so a recreated fragment does not handle that intent a second time.
    */
   private boolean mIsFreshStart;
   /**
    * Bundle from onCreate, read later by createLocationOrganizer inside afterAppReady so the
    * organizer can restore what onSaveInstanceState stored.
    */
   private Bundle savedState;
   /**
    * Set only by onNewIntent; resumeAfterAppReady hands it to processPendingInput, which clears it
    * before the posted work runs.
    */
   private LandscapeInput pendingInput;
   /**
    * Intent that reached handleIntent before appStarted; afterAppReady dispatches it once and
    * clears it, and a later intent before readiness replaces an earlier one.
    */
   private Intent pendingIntent;
   private ActivityResult pendingActivityResult;
   private GuideController guideController;
   private NotificationHandler notificationHandler;
   private OverflowMenu dialogController;
   private SharingController sharingController;
   /**
    * Consumed by onResume, which clears it and then opens the sharing dialog.
    */
   private boolean pendingSharing;
   private SettingsController settingsController;
   private LandscapeController landscapeController;
   private LandscapeFeatureController landscapeFeatureController;
   private AppViewController appViewController;
   private AppIndexController lifecycleController;
   private AlarmController alarmController;
   private IntentHandler intentHandler;
   private SearchPanel searchPanel;
   private ToolbarController toolbarController;
   private LocationOrganizer locationOrganizer;
   private BackStackController landscapeSelectController;
   private ExitAdController exitAdController;
   private SubscriptionController subscriptionController;
   private AppUpdateController appUpdateController;
   private PermissionManager permissionManager;
   private LocationPermissionWizard locationPermissionWizard;
   private ActivityResultHandler activityResultHandler;
   /**
    * Restored from "key_search_opened" in onCreate; resumeLocationOrganizer opens the location
    * organizer once and clears it, so a later onStart does not open it again.
    */
   private boolean openSearchOnLoad;
   /**
    * Created in onCreateView with a 5000 ms delay and a count of 1; each tick reapplies the system
    * UI, and renderListener stops and starts it on every rendered frame once the app is started.
    */
   private Timer delayTimer;
   /**
    * Snapshot of the current location's info, refreshed by locationInfoListener and in
    * startLocationTracking; openRadarActivity falls back to its earth position when the location
    * gives no geo coordinates.
    */
   private LocationInfo currentLocationInfo;
   /**
    * Organizer result that arrived before appStarted; afterAppReady replays it through
    * onLandscapeOrganizerClosed, which clears it once forwarded.
    */
   private LandscapeOrganizerResult pendingLandscapeResult;
   private ProgressView progressView;
   protected AppController appController;
   /**
    * Added to the alarm service in onStart and removed in onStop, so alarms are only routed here
    * while the fragment is started.
    */
   private EventListener<AlarmInstance> alarmStartedListener = new EventListener() {
      @Override
      public void onEvent(Object event) {
         this.onAlarmStarted((AlarmInstance) event);
      }

      public void onAlarmStarted(AlarmInstance alarm) {
         Logger.logDebug("MainFragment.onAlarmStarted id=" + alarm.id);
         // The app is resumed before the alarm controller sees the instance, so it handles the
         // alarm with the app in its resumed state.
         if (!MainFragment.this.getMainActivity().isAppResumed()) {
            MainFragment.this.getMainActivity().resumeApp();
         }

         MainFragment.this.alarmController.handleAlarmInstance(alarm);
      }
   };
   /**
    * Listeners are kept in fields so that the very same instances can be removed again in
    * onDestroyView; a fresh lambda there would not match.
    */
   private EventListener hideSplashListener = (EventListener<Event>) event -> this.onSplashHidden(event);
   private EventListener updateSettingsListener = (EventListener<Event>) event -> this.onUpdateSettings(event);
   private EventListener appReadyListener = (EventListener<Event>) event -> this.onAppReady(event);
   private EventListener organizerSelectedListener = (EventListener<Event>) event -> this.onOrganizerSelected(event);
   private EventListener<Event> openActivityListener = event -> this.onOpenActivityRequested(event);
   private EventListener<Event> organizerFinishedListener = event -> this.onOrganizerFinished(event);
   /**
    * Registered on appController.onLocationChange only to be removed later; the event itself is
    * discarded.
    */
   private EventListener locationChangeListener = (EventListener<Event>) event -> ignoreEvent(event);
   private EventListener locationSearchCloseListener = new EventListener() {
      @Override
      public void onEvent(Object event) {
         this.onLocationSearchClosed((Event) event);
      }

      // Refreshes the location UI after the activity's search screen closes, and the organizer
      // list too when it is open, so edits made in search show up.
      public void onLocationSearchClosed(Event event) {
         MainFragment.this.appController.updateLocationUi();
         if (MainFragment.this.locationOrganizer != null && MainFragment.this.locationOrganizer.isOpen()) {
            MainFragment.this.locationOrganizer.refresh();
         }
      }
   };
   private EventListener renderListener = new EventListener() {
      @Override
      public void onEvent(Object event) {
         this.onRenderChanged((Event) event);
      }

      public void onRenderChanged(Event event) {
         // Before afterAppReady the timer has not been started, so frames only update
         // lastFrameTime; afterwards each frame stops and starts the timer again.
         if (MainFragment.this.appStarted) {
            MainFragment.this.delayTimer.stop();
            MainFragment.this.delayTimer.start();
         }

         // Wall-clock time of the latest rendered frame, exposed through getLastFrameTime.
         MainFragment.this.lastFrameTime = System.currentTimeMillis();
      }
   };
   private EventListener optionsChangedListener = (EventListener<Event>) event -> this.onOptionsChanged(event);
   /**
    * Both observers are built in the constructor and attached to the organizer ViewModel's
    * LiveData in observeLandscapeOrganizer, with this fragment as lifecycle owner.
    */
   private Observer<LandscapeOrganizerResult> landscapeObserver;
   private Observer<Boolean> organizerClosedObserver;
   private EventListener systemUiListener;
   private EventListener homeLocationListener;
   private EventListener permissionWizardFinishedListener;
   private EventListener fileTaskStartListener;
   private EventListener fileTaskFinishListener;
   private EventListener locationInfoListener;
   private GeoLocationMonitor.Listener geoLocationMonitorListener;
   /**
    * Created when the fragment is constructed; used only to run refreshLocationAfterSearch 300 ms
    * after the location organizer closes.
    */
   private Handler handler;
   private boolean hasWindowFocus;
   /**
    * True between onStart and onStop; afterAppReady reads it to decide whether the location
    * organizer should start indexing right away.
    */
   private boolean started;
   /**
    * Set once in afterAppReady, which throws if it is already set; most handlers branch on it to
    * either act now or store the input for later.
    */
   private boolean appStarted;
   /**
    * Set by startLocationTracking; onDestroyView uses it to know that the location and top-bar
    * listeners were attached and must be removed.
    */
   private boolean locationListening;
   /**
    * True from onPostResume until onPause; deferActivityResult uses it to choose between
    * dispatching now and waiting for onPostResume.
    */
   private boolean resumed;
   /**
    * A value of -1 means no follow-up is waiting; otherwise onPostResume dispatches this code and
    * resets it to -1.
    */
   private int pendingRequestCode;
   private int savedRequestCode;
   /**
    * Number of open child screens. It is counted even before the app starts, and afterAppReady
    * hands the accumulated count to the controller; onPause pauses the app only when it is zero.
    */
   private int blockingCount;
   /**
    * Counts onCreateView passes that got past the fatal-error checks; a second pass on the same
    * instance is logged as severe.
    */
   private int createCount;
   private long lastFrameTime;
   /**
    * Set true in the constructor, so openLandscapeOrganizer takes the in-fragment path rather than
    * launching the organizer activity.
    */
   private boolean useFragmentOrganizer;

   /**
    * Listeners that call instance methods are built here; request-code fields start at the -1
    * sentinel and all state flags start false.
    */
   public MainFragment() {
      this.landscapeObserver = result -> this.onLandscapeObserved(result);
      this.organizerClosedObserver = closed -> this.onOrganizerClosedObserved(closed);
      this.systemUiListener = (EventListener<Event>) event -> this.onTimerTick(event);
      this.homeLocationListener = (EventListener<Event>) event -> this.onHomeLocationAction(event);
      this.permissionWizardFinishedListener = new EventListener() {
         @Override
         public void onEvent(Object event) {
            MainFragment.this.locationPermissionWizard = null;
         }
      };
      this.fileTaskStartListener = (EventListener<Event>) event -> onRunningFileTasksStart(event);
      this.fileTaskFinishListener = (EventListener<Event>) event -> onRunningFileTasksFinish(event);
      this.locationInfoListener = new EventListener() {
         @Override
         public void onEvent(Object event) {
            this.onLocationInfoChanged((Event) event);
         }

         public void onLocationInfoChanged(Event event) {
            LocationDelta delta = (LocationDelta) ((DataEvent) event).data;
            // The info snapshot is reread only when the delta covers the whole location or its
            // info; other changes leave currentLocationInfo as it was.
            if (delta.all || delta.info) {
               MainFragment.this.currentLocationInfo = MainFragment.this.appController.getModel().getLocation().getInfo();
            }
         }
      };
      // Receives resolvable geolocation errors reported by the monitor after afterAppReady
      // registers it; onDestroyView resets the monitor's listener to null.
      this.geoLocationMonitorListener = e -> this.onRecentLocationsFailed(e);
      this.handler = new Handler();
      this.hasWindowFocus = false;
      this.started = false;
      this.appStarted = false;
      this.locationListening = false;
      this.resumed = false;
      this.pendingRequestCode = -1;
      this.savedRequestCode = -1;
      this.blockingCount = 0;
      this.createCount = 0;
      this.lastFrameTime = 0L;
      this.useFragmentOrganizer = true;
   }

   @Override
   public void onCreate(Bundle state) {
      super.onCreate(state);
      if (!sDisabled) {
         this.savedState = state;
         this.mIsFreshStart = state == null;
         // The paused state is copied from the activity, because afterAppReady later decides from
         // this flag whether to pause the app or resume it.
         this.paused = ((MainActivity) this.getActivity()).isPaused();
         if (!this.mIsFreshStart) {
            // Only a recreated fragment can have the organizer-open flag; on a fresh start
            // openSearchOnLoad stays false.
            this.openSearchOnLoad = state.getBoolean("key_search_opened", false);
         }

      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
      if (debugLogging) {
         Logger.logDebug("MainFragment.onCreate(), action=" + this.getActivity().getIntent().getAction());
      }

      Intent intent = this.getActivity().getIntent();
      long t0 = System.currentTimeMillis();
      // The layout is inflated before any check, so each early return below still hands back a
      // view.
      this.rootView = inflater.inflate(R.layout.mobile_root_fragment, root, false);
      if (sDisabled) {
         return this.rootView;
      }

      DeviceMetrics.isWatch = false;
      this.getActivity().getWindow().setBackgroundDrawable(null);

      // Each of these three checks shows an error and returns before any controller is built,
      // leaving appController null so the other lifecycle methods only call their superclass.
      if (HostApp.getInstance().launchError != null) {
         this.showLaunchError(HostApp.getInstance().launchError);
         return this.rootView;
      }

      if (RsSystemContext.nativeLoadFailed) {
         Alerts.showFatalError(this.getActivity(), "rslib");
         Crashlytics.logException(new RuntimeException("Rslib load error reported"));
         return this.rootView;
      }

      if (RsSystemContext.version != null) {
         Alerts.showFatalError(this.getActivity(), RsSystemContext.version);
         Crashlytics.logException(new RuntimeException("Resource NOT found dialog shown"));
         return this.rootView;
      }

      ++this.createCount;
      if (this.createCount > 1) {
         Logger.logSevere("MainFragment.onCreate() called more than 1 time, count=" + this.createCount);
      }

      if (Distribution.store == HostModel.Store.BETA) {
         this.checkForCrashes();
      }

      // Helper controllers are created before handleIntent runs below, because handleIntent can
      // already call appUpdateController for the permission-prompt update flow.
      this.progressView = (ProgressView) this.rootView.findViewById(R.id.progress_view);
      this.guideController = new GuideController(this);
      this.searchPanel = new SearchPanel(this);
      this.notificationHandler = new NotificationHandler(this);
      this.dialogController = new OverflowMenu(this);
      this.sharingController = new SharingController(this);
      this.settingsController = new SettingsController(this);
      this.lifecycleController = new AppIndexController(this);
      this.alarmController = new AlarmController(this);
      this.intentHandler = new IntentHandler(this);
      this.exitAdController = new ExitAdController(this);
      this.landscapeController = new LandscapeController(this);
      this.landscapeFeatureController = new LandscapeFeatureController(this);
      this.permissionManager = new PermissionManager(this);
      this.activityResultHandler = new ActivityResultHandler();
      this.appUpdateController = new AppUpdateController(this);
      RelativeLayout layout = this.mainContentLayout = (RelativeLayout) this.rootView.findViewById(R.id.main_content);
      // Only a fresh start handles the launch intent here; a recreated fragment relies on the
      // stored state instead.
      if (this.mIsFreshStart) {
         this.handleIntent(intent);
      }

      // The landscape input is parsed from the same launch intent; on a parse error a toast is
      // shown and the input object is still passed on to the controller.
      LandscapeInput input = new LandscapeInput();
      try {
         input.parseIntent(intent);
      } catch (LandscapeInputException e) {
         Toast.makeText(this.getActivity(), Platform.getString("Landscape load error"), 0).show();
      }

      // Listeners are added before create() and attach(), and onDestroyView removes the same
      // listener instances before disposing the controller.
      this.appController = new AppController(this);
      this.appController.input = input;
      this.appController.onHideSplash.add(this.hideSplashListener);
      this.appController.onUpdateSettings.add(this.updateSettingsListener);
      this.appController.onReady.add(this.appReadyListener);
      this.appController.onLocationChange.add(this.locationChangeListener);
      this.appController.create();
      this.appController.attach(layout);
      ((MainActivity) this.appController.getFragment().getActivity()).onLocationSearchClose.add(this.locationSearchCloseListener);
      this.getActivity().setVolumeControlStream(3);
      this.delayTimer = new Timer(5000L, 1);
      this.delayTimer.onTick.add(this.systemUiListener);
      // The back-stack controller needs the app controller, so it is built only after create() and
      // attach(); it selects the location named by the launch input, if any.
      this.landscapeSelectController = new BackStackController(this.appController, this);
      if (input.locationId != null) {
         this.landscapeSelectController.selectLocation(input.locationId);
      }

      long t1 = System.currentTimeMillis();
      // After recreation the child fragment manager may already hold an organizer fragment; its
      // ViewModel is observed again, and if it is still shown a blocking session is opened to
      // match the endBlocking that hiding it will perform.
      if (savedInstanceState != null && this.getLandscapeOrganizer() != null) {
         LandscapeOrganizerFragment fragmentOrganizer = this.getLandscapeOrganizer();
         this.observeLandscapeOrganizer(fragmentOrganizer);
         if (!fragmentOrganizer.isHidden()) {
            Toast.makeText(this.getActivity(), "Landscape organizer restored and visible", Toast.LENGTH_LONG).show();
            this.beginBlocking();
         }
      }

      if (debugLogging) {
         Logger.logDebug("MainFragment.onCreateView(), ms=" + (t1 - t0));
      }

      return this.rootView;
   }

   @Override
   public void onDestroyView() {
      // Teardown runs only when onCreateView got far enough to build the controller; parts that
      // afterAppReady or startLocationTracking attached are removed only when their flags say they
      // were attached.
      if (!sDisabled && this.appController != null) {
         this.disposed = true;
         if (debugLogging) {
            Logger.logDebug("MainFragment.onDestroyView()");
         }

         this.appController.onHideSplash.remove(this.hideSplashListener);
         this.appController.onUpdateSettings.remove(this.updateSettingsListener);
         this.appController.onLocationChange.remove(this.locationChangeListener);
         this.appController.onReady.remove(this.appReadyListener);
         this.mainContentLayout = null;
         // The time the view is torn down is saved as the last active time.
         AppPreferences.setLastActiveTime(TimeUtils.now());
         if (this.searchPanel != null) {
            this.searchPanel.dispose();
         }

         this.notificationHandler.release();
         this.notificationHandler = null;
         if (this.guideController != null) {
            this.guideController.dispose();
            this.guideController = null;
         }

         if (this.toolbarController != null) {
            this.toolbarController.dispose();
            this.toolbarController = null;
         }

         this.delayTimer.onTick.remove(this.systemUiListener);
         this.delayTimer = null;
         this.dialogController.dispose();
         this.dialogController = null;
         this.sharingController.dispose();
         this.sharingController = null;
         this.settingsController.dispose();
         this.settingsController = null;
         this.lifecycleController.stop();
         this.lifecycleController = null;
         this.alarmController.dispose();
         this.alarmController = null;
         this.permissionManager.dispose();
         this.permissionManager = null;
         this.activityResultHandler.dispose();
         this.activityResultHandler = null;
         this.landscapeController = null;
         this.landscapeFeatureController = null;
         this.intentHandler.dispose();
         this.intentHandler = null;
         if (this.appViewController != null) {
            this.appViewController.dispose();
            this.appViewController = null;
         }

         this.exitAdController.dispose();
         this.exitAdController = null;
         if (this.subscriptionController != null) {
            this.subscriptionController.dispose();
            this.subscriptionController = null;
         }

         this.appUpdateController.release();
         this.appUpdateController = null;
         // The surface view is unhooked from renderListener and removed from the content layout,
         // so no frame event reaches this fragment after its controllers are gone.
         AppView appView = this.appController.getAppView();
         if (appView != null) {
            AppSurfaceView surfaceView = appView.surfaceView;
            if (surfaceView != null) {
               RelativeLayout mainLayout = (RelativeLayout) this.rootView.findViewById(R.id.main_content);
               surfaceView.onRender.remove(this.renderListener);
               mainLayout.removeView(surfaceView);
            }
         }

         // These three registrations were made in afterAppReady, so they are undone only if it
         // ran.
         if (this.appStarted) {
            ((GeoLocationMonitor) HostApp.getInstance().getModel().getLocationManager().getGeoLocationMonitor()).setListener((GeoLocationMonitor.Listener) null);
            this.destroyLocationOrganizer();
            Options.getRead().onChange.remove(this.optionsChangedListener);
         }

         // The location info is read one final time before its change listener is removed, leaving
         // currentLocationInfo current for anyone who reads it afterwards.
         if (this.locationListening) {
            Location location = this.appController.getModel().getLocation();
            this.currentLocationInfo = location.getInfo();
            location.onChange.remove(this.locationInfoListener);
            appView.stageHost.getTopBar().getLocationButton().onClick.remove(this.homeLocationListener);
         }

         if (Logger.testMode) {
            CompositeTask task = FilePurgeManager.getInstance().getRunningFileTasks();
            task.onStartSignal.remove(this.fileTaskStartListener);
            task.onFinishSignal.remove(this.fileTaskFinishListener);
         }

         ((MainActivity) this.appController.getFragment().getActivity()).onLocationSearchClose.remove(this.locationSearchCloseListener);
         this.appController.dispose();
         this.appController = null;
         this.rootView = null;
         // The back-stack controller is disposed and organizer observers are detached after
         // appController is cleared; detaching only uses the child fragment manager.
         this.landscapeSelectController.dispose();
         this.detachLandscapeOrganizer();
         super.onDestroyView();
      } else {
         super.onDestroyView();
      }
   }

   @Override
   public void onDestroy() {
      if (!sDisabled && this.appController != null) {
         // Marks the fragment as disposed so posted work that checks this flag, such as
         // applyLandscape or selectLandscapeForLocation, does nothing.
         this.disposed = true;
         if (debugLogging) {
            Logger.logDebug("MainFragment.onDestroy()");
         }

         super.onDestroy();
      } else {
         super.onDestroy();
      }
   }

   /**
    * The new intent becomes the activity's intent so later getIntent calls see it; its landscape
    * input waits in pendingInput until resumeAfterAppReady runs it.
    */
   @Override
   public void onNewIntent(Intent intent) {
      if (!sDisabled) {
         long t0 = System.currentTimeMillis();
         if (debugLogging) {
            Logger.logDebug("MainFragment.onNewIntent(), action=" + (intent != null ? intent.getAction() : null));
         }

         if (this.getActivity() != null) {
            this.getActivity().setIntent(intent);
         }

         LandscapeInput input = new LandscapeInput();
         try {
            input.parseIntent(intent);
         } catch (LandscapeInputException e) {
            Toast.makeText(this.getActivity(), Platform.getString("Landscape load error"), 0).show();
         }

         this.pendingInput = input;
         this.handleIntent(intent);
         long t1 = System.currentTimeMillis();
         if (debugLogging) {
            Logger.logDebug("MainFragment.onCreateView(), ms=" + (t1 - t0));
         }

      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (!sDisabled) {
         // The open flag is saved whenever the organizer exists, and the organizer's own state
         // only while it is open; onCreate reads the flag back into openSearchOnLoad.
         if (this.locationOrganizer != null) {
            boolean opened = this.locationOrganizer.isOpen();
            outState.putBoolean("key_search_opened", opened);
            if (opened) {
               this.locationOrganizer.saveState(outState);
            }
         }

      }
   }

   @Override
   public void onStart() {
      // The alarm listener is added and the alarm service taken out of background mode even when
      // the fragment is disabled or has no controller.
      AlarmService alarmService = HostApp.getInstance().getAlarmManager();
      alarmService.onAlarmStarted.add(this.alarmStartedListener);
      alarmService.setInBackground(false);
      if (!sDisabled && this.appController != null) {
         long t0 = System.currentTimeMillis();
         super.onStart();
         this.started = true;
         if (debugLogging) {
            Logger.logDebug("MainFragment.onStart()");
         }

         this.appController.start();
         // Before the app is ready the organizer is not yet created; afterAppReady calls
         // resumeLocationOrganizer itself when started is already true.
         if (this.appStarted) {
            this.resumeLocationOrganizer();
         }

         long t1 = System.currentTimeMillis();
         if (debugLogging) {
            Logger.logDebug("MainFragment.onStart(), ms=" + (t1 - t0));
         }

      } else {
         super.onStart();
      }
   }

   @Override
   public void onStop() {
      AlarmService alarmService = HostApp.getInstance().getAlarmManager();
      alarmService.onAlarmStarted.remove(this.alarmStartedListener);
      // Mirrors onStart: alarms are no longer routed here and the service is put back into
      // background mode.
      alarmService.setInBackground(true);
      if (!sDisabled && this.appController != null) {
         if (debugLogging) {
            Logger.logDebug("MainFragment.onStop()");
         }

         this.started = false;
         if (this.appStarted) {
            this.pauseLocationOrganizer();
         }

         this.appController.stop();
         // Each stop lets the alarm controller treat a currently handled alarm as timed out.
         this.alarmController.onAlarmTimedOut();
         super.onStop();
      } else {
         super.onStop();
      }
   }

   @Override
   public void onPause() {
      if (!sDisabled && this.appController != null) {
         if (debugLogging) {
            Logger.logDebug("MainFragment.onPause()");
         }

         super.onPause();
         // The flag is set before the early return below, so an app that becomes ready later sees
         // it in afterAppReady and pauses itself.
         this.paused = true;
         net.hockeyapp.android.Tracking.stopUsage(this.getActivity());
         this.resumed = false;
         this.appController.pause();
         if (!this.appStarted) {
            return;
         }

         // With paused now true, updateScreenBrightness sets brightness 0.
         this.alarmController.cancelTimer();
         this.updateScreenBrightness();
         // A child screen launched from here causes this pause; with blockingCount above zero the
         // app is not paused, so it stays as it was behind the child.
         if (this.blockingCount == 0) {
            this.onApplicationPause();
         }

         // The platform HTTP cache is flushed on each pause once the app is started.
         this.flushHttpCache();
      } else {
         super.onPause();
      }
   }

   @Override
   public void onResume() {
      if (!sDisabled && this.appController != null) {
         if (debugLogging) {
            Logger.logDebug("MainFragment.onResume()");
         }

         super.onResume();
         net.hockeyapp.android.Tracking.startUsage(this.getActivity());
         if (Distribution.checkUpdates) {
            this.checkForUpdates();
         }

         this.paused = false;
         this.appController.resume();
         this.appUpdateController.checkPendingUpdate();
         // Only a started app gets brightness, system UI and pending input reapplied; before
         // readiness afterAppReady performs these same steps itself.
         if (this.appStarted) {
            this.updateScreenBrightness();
            this.updateSystemUi();
            this.resumeAfterAppReady();
         }

         if (this.pendingSharing) {
            this.pendingSharing = false;
            this.getSharingController().open();
         }

      } else {
         super.onResume();
      }
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      if (debugLogging) {
         Logger.logDebug("onWindowFocusChanged(), hasFocus=" + hasFocus);
      }

      this.hasWindowFocus = hasFocus;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (debugLogging) {
         Logger.logDebug("onActivityResult(), requestCode=" + requestCode);
      }

      // Once the app is started the result is handled straight away; before that only the latest
      // one is kept, and the existing comment in afterAppReady covers its replay.
      if (this.appStarted) {
         this.handleActivityResult(requestCode, resultCode, data, true);
      } else {
         if (this.pendingActivityResult != null) {
            Logger.logSevere("onActivityResult(), myAppReadyActivityResult is not null, overwritten");
         }

         this.pendingActivityResult = new ActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onPostResume() {
      if (debugLogging) {
         Logger.logDebug("MainFragment.onPostResume()");
      }

      // A follow-up code stored by deferActivityResult while the fragment was not resumed runs
      // here, then the sentinel -1 is restored.
      this.resumed = true;
      if (this.pendingRequestCode != -1) {
         this.dispatchActivityResult(this.pendingRequestCode);
         this.pendingRequestCode = -1;
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      this.permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   /**
    * Returning true consumes the back press; checks run in order from debug menu and kiosk mode,
    * through the location organizer, the visible landscape-organizer fragment, the stage, and the
    * busy back-stack controller, to the exit ad.
    */
   @Override
   public boolean onBackPressed() {
      if (debugLogging) {
         Logger.logDebug("MainFragment.onBackPressed()");
      }

      if (sDisabled) {
         return false;
      } else if (!this.appStarted) {
         return false;
      } else if (Logger.debugMenuEnabled) {
         this.appController.getGlThreadController().post(() -> {
            this.dismissStageDialogs();
         });
         return true;
      } else if (Logger.kioskMode) {
         return true;
      } else if (this.locationOrganizer.onBackPressed()) {
         return true;
      } else {
         LandscapeOrganizerFragment fragmentOrganizer = this.getLandscapeOrganizer();
         if (fragmentOrganizer != null && fragmentOrganizer.isVisible()) {
            LiveData<LandscapeOrganizerResult> data = ViewModelProviders.of(fragmentOrganizer).get(LandscapeOrganizerViewModel.class).getResult();
            Utils.assertTrue(data.hasActiveObservers(), "No result observers active!");
            // The organizer fragment gets first try; if it declines or its result has no
            // observers, the blocking session opened for it ends and it is hidden, and the press
            // is still consumed.
            if (data.hasActiveObservers() && fragmentOrganizer.onBackPressed()) {
               return true;
            } else {
               this.endBlocking();
               this.hideLandscapeOrganizer();
               return true;
            }
         } else if (this.appController.getStageController().onBackPressed()) {
            return true;
         } else if (this.landscapeSelectController.isBusy()) {
            return true;
         } else {
            int orientation = this.appController.getContext().getResources().getConfiguration().orientation;
            long exitAdLaunchCount = HostApp.getInstance().getSettings().getLong("exit_ad_minimal_launch_count");
            DeviceInfo.setContext(this.getContext());
            // Example: with exit ads enabled and allowed, orientation 1, a minimal launch count of
            // 3 and a stored launch count of 2, no ad opens and false is returned unless test mode
            // is on.
            if (HostApp.getInstance().getModel().getExitAdSettings().isEnabled() && AppPreferences.isExitAdAllowed() && (orientation == 1 || !DeviceMetrics.isPhone) && (AppPreferences.getLaunchCount() >= exitAdLaunchCount || Logger.testMode)) {
               this.exitAdController.openDialog();
               return true;
            } else {
               return false;
            }
         }
      }
   }

   private void dismissStageDialogs() {
      this.appController.getStageDialogs().dismissAll();
   }

   /**
    * Order decides: a pending permission prompt starts the update flow, then an edition conflict
    * alert, then a shared image goes to the photo editor, and any other intent is dispatched now
    * or parked until the app is ready.
    */
   private void handleIntent(Intent intent) {
      if (debugLogging) {
         Logger.logDebug("MainFragment.handleIntent()");
      }

      FragmentActivity activity = this.getActivity();
      if (activity == null) {
         return;
      }

      String action = intent.getAction();
      intent.getData();
      boolean needsPermissionPrompt = HostApp.getInstance().getSettings().needsPermissionPrompt();
      if (needsPermissionPrompt) {
         // On SDK 21 and above an update session of type 1 is started and onUpdateResult falls
         // back to the store page on error; older systems open the store page directly.
         if (Build.VERSION.SDK_INT >= 21) {
            this.appUpdateController.startUpdateSession(1, result -> this.onUpdateResult(result));
         } else {
            this.appUpdateController.openStorePage();
         }

      } else if (!Logger.skipFlavorCheck && (HostModel.edition == HostModel.Edition.UNLIMITED && DeviceInfo.isPackageInstalled(activity, "yo.app.free") || HostModel.edition == HostModel.Edition.FREE && DeviceInfo.isPackageInstalled(activity, "yo.app"))) {
         Alerts.showAppConflict(activity);
      } else if ("android.intent.action.SEND".equals(action) && MimeTypes.isImage(intent.getType())) {
         // For a shared image the content URI comes from the stream extra and goes straight to the
         // photo editor, without waiting for the app to be ready.
         Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
         this.openSkyEraser(uri);
      } else {
         // An alarm intent resumes the app before being dispatched or stored.
         if (intent != null && "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction()) && !this.getMainActivity().isAppResumed()) {
            this.getMainActivity().resumeApp();
         }

         if (this.appStarted) {
            this.dispatchIntent(intent);
         } else {
            // Only one intent is kept, so a second intent before readiness replaces the first.
            this.pendingIntent = intent;
         }

      }
   }

   private void onUpdateResult(AppException result) {
      // A null result means the update session went through; any error falls back to the store
      // page.
      if (result != null) {
         this.appUpdateController.openStorePage();
      }
   }

   public LandscapeController getLandscapeController() {
      return this.landscapeController;
   }

   private void onSplashHidden(Event e) {
      this.hideSplashView();
   }

   private void hideSplashView() {
      this.rootView.findViewById(R.id.splash_view).setVisibility(View.GONE);
   }

   private void onUpdateSettings(Event event) {
      this.refreshSettings();
   }

   private void refreshSettings() {
      // The location manager is fetched but not used further here.
      this.updateScreenBrightness();
      HostApp.getInstance().getModel().getLocationManager();
   }

   private void onAppReady(Event e) {
      this.afterAppReady();
   }

   /**
    * Runs once when the app controller reports ready; it starts the helpers, replays everything
    * that was parked while the app was loading, and finally posts location tracking to the GL
    * thread.
    */
   public void afterAppReady() {
      Logger.d("MainFragment", "afterAppReady");
      if (this.disposed) {
         return;
      }

      // A preload error is reported and shown as fatal, and the method returns before appStarted
      // is set, so every later handler keeps taking its not-started branch.
      if (this.appController.preloadError != null) {
         Crashlytics.setString("preloadError", "" + this.appController.preloadError.getInternalMessage());
         Crashlytics.logException(new RuntimeException("App.preloadError reported"));
         Alerts.showFatalError(this.getActivity(), "app.preload " + this.appController.preloadError.getMessage());
         return;
      }

      if (this.appStarted) {
         throw new IllegalStateException("App already started");
      }

      this.appStarted = true;
      // beginBlocking calls made before readiness were only counted here; example: an organizer
      // restored visible gives a count of 1, which is now handed to the controller.
      if (this.blockingCount != 0) {
         this.appController.setBlockingCount(this.blockingCount);
      }

      this.intentHandler.start();
      this.applyWindowFlags();
      AlarmInitReceiver.initAlarms(this.getActivity());
      // Each successful start increments the stored launch count, which the exit-ad check in
      // onBackPressed compares against its minimum.
      long launchCount = AppPreferences.getLaunchCount() + 1L;
      AppPreferences.setLaunchCount(launchCount);
      RsSystemContext.getInstance().analytics.setUserProperty("launch_count", "" + launchCount);
      HostApp.getInstance().analytics.logEvent("main_activity_launch", null);
      this.createLocationOrganizer();
      this.dialogController.attach();
      this.appViewController = new AppViewController(this.appController);
      this.appViewController.start();
      this.delayTimer.start();
      this.exitAdController.start();
      this.appController.getAppView().surfaceView.onRender.add(this.renderListener);

      // The subscription controller exists only when billing is supported; resumeAfterAppReady and
      // onBillingResult rely on that.
      if (HostModel.isBillingSupported()) {
         this.subscriptionController = new SubscriptionController(this);
         this.subscriptionController.start();
      }

      if (this.started) {
         this.resumeLocationOrganizer();
      }

      // A paused fragment with nothing blocking pauses the app right away; otherwise
      // resumeAfterAppReady resumes billing and applies the pending input.
      if (this.paused) {
         if (this.blockingCount == 0) {
            this.onApplicationPause();
         }
      } else {
         this.resumeAfterAppReady();
      }

      this.refreshUiState();
      Options.getRead().onChange.add(this.optionsChangedListener);
      // hasIntent is true when the parked intent was dispatched to a handler that took it; in that
      // case the guide is not started.
      boolean hasIntent = false;
      if (this.pendingIntent != null) {
         hasIntent = this.dispatchIntent(this.pendingIntent);
         this.pendingIntent = null;
      }

      // A resolvable geolocation error stored before the listener was attached is taken and
      // cleared first, then the listener receives later ones.
      GeoLocationMonitor locationMonitor = (GeoLocationMonitor) HostApp.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
      ResolvableApiException exception = locationMonitor.getResolvableException();
      if (exception != null) {
         locationMonitor.clearResolvableException();
         this.showLocationError(exception);
      }

      locationMonitor.setListener(this.geoLocationMonitorListener);
      if (!hasIntent) {
         this.guideController.start();
      }

      // An activity result delivered before the app was ready is replayed now: the result handler
      // claims only its own launches, whose blocking sessions began here and so end with it. It
      // stays stored after replay; a newer result only overwrites it, with a severe log.
      if (this.pendingActivityResult != null) {
         this.handleActivityResult(this.pendingActivityResult.getRequestCode(), this.pendingActivityResult.getResultCode(), this.pendingActivityResult.getData(), true);
      }

      // An organizer result that arrived while loading is forwarded now;
      // onLandscapeOrganizerClosed clears the field once it has been handled.
      if (this.pendingLandscapeResult != null) {
         this.onLandscapeOrganizerClosed(this.pendingLandscapeResult);
      }

      this.landscapeFeatureController.start();
      // In test mode, start and finish of running file tasks are logged; onDestroyView removes
      // these listeners under the same condition.
      if (Logger.testMode) {
         CompositeTask task = FilePurgeManager.getInstance().getRunningFileTasks();
         task.onStartSignal.add(this.fileTaskStartListener);
         task.onFinishSignal.add(this.fileTaskFinishListener);
      }

      // Location tracking starts on the GL thread after the rest of the ready work.
      this.appController.getGlThreadController().post(() -> {
         this.resumeLocationLater();
      });
   }

   private void resumeLocationLater() {
      this.startLocationTracking();
   }

   /**
    * The organizer is restored from the saved bundle before its listeners are attached, then
    * shares this fragment's result handler and back-stack controller.
    */
   private void createLocationOrganizer() {
      this.locationOrganizer = new LocationOrganizer(this);
      if (this.savedState != null) {
         this.locationOrganizer.restoreState(this.savedState);
      }

      this.locationOrganizer.setActivityResultHandler(this.activityResultHandler);
      this.locationOrganizer.onSelected.add(this.organizerSelectedListener);
      this.locationOrganizer.onOpenActivity.add(this.openActivityListener);
      this.locationOrganizer.onFinish.add(this.organizerFinishedListener);
      this.locationOrganizer.setBackStackController(this.landscapeSelectController);
   }

   /**
    * Called from onDestroyView only when appStarted, since the organizer exists only after
    * afterAppReady.
    */
   private void destroyLocationOrganizer() {
      this.locationOrganizer.onSelected.remove(this.organizerSelectedListener);
      this.locationOrganizer.onOpenActivity.remove(this.openActivityListener);
      this.locationOrganizer.onFinish.remove(this.organizerFinishedListener);
      this.locationOrganizer.dispose();
      this.locationOrganizer = null;
   }

   private void onOrganizerSelected(Event e) {
      LandscapeResultEvent event = (LandscapeResultEvent) e;
      this.onLandscapeOrganizerFinish(event.resultCode, event.data);
   }

   private void onOpenActivityRequested(Event e) {
      this.openLocationProperties((OpenActivityEvent) e);
   }

   private void onOrganizerFinished(Event e) {
      LocationOrganizer.FinishEvent event = (LocationOrganizer.FinishEvent) e;
      this.onLocationOrganizerFinish(event.locationId, event.home, event.modified);
   }

   /**
    * Requires the subscription controller, which exists only when billing is supported.
    */
   public void onBillingResult(int code) {
      this.subscriptionController.open(code);
   }

   /**
    * beginBlocking runs first for any request, and only request code 9 launches the properties
    * activity.
    */
   private void openLocationProperties(OpenActivityEvent e) {
      if (debugLogging) {
         Logger.logDebug("openActivity()");
      }

      this.beginBlocking();
      if (e.requestCode == 9) {
         Intent props = new Intent(this.getActivity(), LocationPropertiesActivity.class);
         props.setFlags(props.getFlags() | 67108864);
         Bundle bundle = new Bundle();
         bundle.putAll(e.extras);
         // The properties screen is told whether it is currently night at the location, computed
         // from the current time.
         props.putExtra("isNight", this.appController.getModel().getLocation().isNightAtGmt(TimeUtils.now()));
         props.putExtras(bundle);
         // The one-shot result callback is registered before launch, so the result handler has a
         // listener when the result comes back.
         this.activityResultHandler.onResult.addOnce(result -> this.onLocationResult(result));
         this.activityResultHandler.launch(this, props);
      }

   }

   private void onLocationResult(ActivityResultHandler.Result result) {
      // args[0] is read as a Boolean; when true the blocking session opened before launch is
      // closed.
      if ((Boolean) result.args[0]) {
         this.endBlocking();
      }

      if (result.data == null) {
         return;
      }

      LocationManager manager = HostApp.getInstance().getModel().getLocationManager();
      // The location data is invalidated and applied again so property edits take effect, and an
      // open organizer gets the result too.
      manager.invalidate();
      manager.apply();
      if (this.locationOrganizer.isOpen()) {
         this.locationOrganizer.onPropertiesResult(result.data);
      }

   }

   private boolean dispatchIntent(Intent intent) {
      String action = intent.getAction();
      intent.getData();
      // Every dispatched intent goes to intentHandler first; the return value reports whether one
      // of the branches below handled it.
      this.intentHandler.handleIntent(intent);
      if ("yo.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
         this.showNewLandscapesGuide();
         return true;
      } else if ("android.intent.action.MAIN".equalsIgnoreCase(action) && Utils.equal((Object) intent.getStringExtra("origin"), (Object) "firebase-notification")) {
         this.notificationHandler.handleNotification(intent);
         return true;
      } else if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
         this.alarmController.handleAlarmIntent(intent);
         return true;
      } else if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION".equals(action)) {
         this.requestWallpaperPermission();
         return true;
      } else if ("android.intent.action.VIEW".equals(action) && intent.getData() != null && !this.isLocationLink(intent)) {
         return this.handleViewIntent(intent);
      } else {
         return false;
      }
   }

   /**
    * A weather link or a place's JSON: the parsed input selects its place; it is no landscape file.
    */
   private boolean isLocationLink(Intent intent) {
      LandscapeInput input = new LandscapeInput();
      try {
         input.parseIntent(intent);
      } catch (LandscapeInputException e) {
         return false;
      }
      return input.locationId != null;
   }

   /**
    * Image types or image URIs go to the photo editor; other content URIs must read as a landscape
    * or photo, landscape links open as a preview on the GL thread, and anything else is imported
    * as a landscape file.
    */
   private boolean handleViewIntent(Intent intent) {
      String type = intent.getType();
      Uri data = intent.getData();
      FragmentActivity activity = this.getActivity();
      Logger.w("MainFragment", "handleViewIntent: %s", new Object[]{data});
      if (!MimeTypes.isImage(type) && !MimeTypes.isImageUri(data)) {
         ContentInfoReader.Info info = null;
         // Only content URIs are inspected; info stays null for other schemes, which then go on to
         // the URL check below.
         if (data.getScheme() != null && data.getScheme().startsWith("content")) {
            info = ContentInfoReader.read(activity, data);
            // An unreadable content URI, or one that is neither landscape nor photo, shows a load
            // error and is still reported as handled.
            if (info == null) {
               Toast.makeText(activity, Platform.getString("Landscape load error"), 0).show();
               return true;
            }

            if (!info.isLandscape && !info.isPhoto) {
               Toast.makeText(activity, Platform.getString("Landscape load error"), 0).show();
               return true;
            }
         }

         if (info != null && info.isPhoto && info.isPhoto) {
            this.handleFileUri(data);
            return true;
         }

         String uri = data.toString();
         // A landscape server URL is not imported; it is opened as a preview selection on the GL
         // thread.
         if (LandscapeServer.isLandscapeUrl(uri)) {
            this.appController.getGlThreadController().post(() -> {
               this.openLandscapeFromUrl(uri);
            });
            return true;
         } else {
            this.importLandscapeFromUri(data);
            return true;
         }
      } else {
         this.handleFileUri(data);
         return true;
      }
   }

   private void openLandscapeFromUrl(String url) {
      YoStage stage = this.appController.getAppView().stageHost.stage;
      YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, url);
      // Preview mode is set on the task before it runs; the task runner receives true as its
      // second argument.
      task.preview = true;
      this.appController.getStageController().getTaskRunner().run(task, true);
   }

   private void importLandscapeFromUri(Uri uri) {
      LandscapeStorage landscapeStorage = HostApp.getInstance().getModel().getLandscapeStorage();
      // The storage access flow runs only when verbose logging is on and landscape storage access
      // is not granted; otherwise the import starts at once.
      if (Logger.verbose && !landscapeStorage.isAccessGranted()) {
         StorageAccessFlow flow = new StorageAccessFlow(this, this.activityResultHandler);
         flow.onFinish.addOnce(result -> this.onStorageAccessResult(uri, result));
         flow.start(StorageAccessFlow.Purpose.SAVE_LANDSCAPE);
      } else {
         this.runTask(this.createImportTask(uri), true);
      }

   }

   private void onStorageAccessResult(Uri uri, StorageAccessFlow.Result result) {
      // A declined or failed access flow drops the import.
      if (result != StorageAccessFlow.Result.OK) {
         return;
      }

      // When storage migration is required it runs first behind the progress view, and the import
      // starts from its finish callback.
      if (StorageMigrationTask.isRequired(this.getActivity())) {
         this.showProgress();
         StorageMigrationTask migrationTask = new StorageMigrationTask();
         migrationTask.onFinishSignal.addOnce(event -> this.onLandscapeLoadFinished(uri, event));
         migrationTask.start();
         return;
      }

      this.runTask(this.createImportTask(uri), true);
   }

   private void onLandscapeLoadFinished(Uri uri, Event event) {
      this.hideProgress();
      // The fragment may have been destroyed while migrating; then the import is skipped.
      if (!this.disposed) {
         this.runTask(this.createImportTask(uri), true);
      }
   }

   private void handleFileUri(Uri uri) {
      // Only unreadable file-scheme URIs need the storage permission; content URIs go straight to
      // the photo editor.
      if (uri.getScheme() != null && uri.getScheme().startsWith("file") && !FileUtil.isReadable(this.getActivity(), uri)) {
         this.requestStoragePermission(new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
               // The photo editor opens only when a result came back and the first one equals 0.
               if (grantResults.length == 0 || grantResults[0] != 0) {
                  return;
               }
               MainFragment.this.openSkyEraser(uri);
            }
         });
         return;
      }

      this.openSkyEraser(uri);
   }

   private void startLocationTracking() {
      // Runs posted from afterAppReady; a fragment disposed in between attaches nothing, and
      // locationListening stays false.
      if (!this.disposed) {
         this.locationListening = true;
         Location location = this.appController.getModel().getLocation();
         this.currentLocationInfo = this.appController.getModel().getLocation().getInfo();
         location.onChange.add(this.locationInfoListener);
         this.appController.getAppView().stageHost.getTopBar().getLocationButton().onClick.add(this.homeLocationListener);
         // Panel requests from the stage controller call resumeStageIfNeeded.
         this.appController.getStageController().onPanelRequest = () -> {
            this.resumeStageIfNeeded();
         };
      }
   }

   private void resumeStageIfNeeded() {
      SlidingPanel panel = this.appController.getAppView().stageHost.getSlidingPanel();
      // The sliding panel is opened only with verbose slide logging on and when it is not already
      // open.
      if (Logger.verboseSlide && !panel.isOpen()) {
         panel.open();
      }
   }

   private void resumeLocationOrganizer() {
      // Indexing starts on every resume, while the saved organizer-open state opens the organizer
      // only the first time.
      this.lifecycleController.startIndexing();
      if (this.openSearchOnLoad) {
         this.locationOrganizer.open(false);
         this.openSearchOnLoad = false;
      }

   }

   private void pauseLocationOrganizer() {
      this.lifecycleController.stopIndexing();
   }

   private void resumeAfterAppReady() {
      if (HostModel.isBillingSupported()) {
         // With billing supported a missing billing controller is an error, since the subscription
         // controller created in afterAppReady needs it.
         if (HostApp.getInstance().getBillingController() == null) {
            throw new IllegalStateException("BillingController is null");
         }
         this.subscriptionController.resume();
      }

      if (this.pendingInput != null) {
         this.processPendingInput();
      }

   }

   /**
    * The three input values are copied and the field cleared before posting, so a second resume
    * before the GL thread runs does not apply the same input again.
    */
   private void processPendingInput() {
      if (this.pendingInput != null) {
         final long myAppReadyLandscapeDay = this.pendingInput.day;
         final long myAppReadyLandscapeInputTime = this.pendingInput.time;
         final String myAppReadyLandscapeId = this.pendingInput.locationId;
         this.pendingInput = null;
         this.appController.getGlThreadController().post(() -> {
            this.applyLaunchSettings(myAppReadyLandscapeDay, myAppReadyLandscapeInputTime, myAppReadyLandscapeId);
         });
      } else {
         throw new RuntimeException("myAppReadyInput is null");
      }
   }

   /**
    * A nonzero day wins over a nonzero time, and with both zero the moment is set to now; example:
    * day 0 and time t calls setLocalTime(t), then apply.
    */
   private void applyLaunchSettings(long myAppReadyLandscapeDay, long myAppReadyLandscapeInputTime, String myAppReadyLandscapeId1) {
      if (!this.disposed) {
         Moment moment = this.appController.getModel().getMomentModel().moment;
         if (myAppReadyLandscapeDay != 0L) {
            moment.setLocalDay(myAppReadyLandscapeDay);
         } else if (myAppReadyLandscapeInputTime != 0L) {
            moment.setLocalTime(myAppReadyLandscapeInputTime);
         } else {
            moment.setToNow();
         }

         moment.apply();
         if (myAppReadyLandscapeId1 != null) {
            Location lo = this.appController.getModel().getLocation();
            // A location id equal to the resolved one changes nothing; otherwise the location is
            // selected now and the landscape selection is queued on the dispatcher.
            if (Utils.equal((Object) lo.getResolvedId(), (Object) myAppReadyLandscapeId1)) {
               return;
            }

            RsSystemContext.getInstance().dispatcher.post(() -> this.selectLandscapeForLocation(myAppReadyLandscapeId1));
            this.appController.selectLocation(myAppReadyLandscapeId1, true);
         }

      }
   }

   /**
    * Returns Unit for a Kotlin-style callback; skips work once disposed.
    */
   private Unit selectLandscapeForLocation(String landscapeId) {
      if (this.disposed) {
         return null;
      } else {
         this.landscapeSelectController.selectLocation(landscapeId);
         return null;
      }
   }

   private void onApplicationPause() {
      if (debugLogging) {
         Logger.logDebug("onApplicationPause()");
      }

      // Pause is applied and finished in one step.
      this.appController.onApplicationPause();
      this.appController.onApplicationPauseFinish();
   }

   private void refreshUiState() {
      this.updateScreenBrightness();
      this.updateSystemUi();
   }

   private void openSkyEraser(Uri uri) {
      // The blocking session started here is closed by onSkyEraserResult when its flag is set.
      beginBlocking();

      // Options saved by onPhotoLandscapeResult from an earlier edit are passed back to the
      // editor.
      Bundle params = new SkyEraserOptions().load();
      Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
      intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
      intent.setData(uri);

      if (params != null) {
         intent.putExtra("extra_params", params);
      }
      intent.putExtra("param_remove_source", false);

      activityResultHandler.onResult.addOnce(result -> this.onSkyEraserResult(result));
      activityResultHandler.launch(this, intent);
   }

   private void onSkyEraserResult(ActivityResultHandler.Result result) {
      if ((Boolean) result.args[0]) {
         endBlocking();
      }
      // The result is processed whether or not the blocking session ended.
      onPhotoLandscapeResult(result.resultCode, result.data);
   }

   public void showSharingDialog() {
      this.sharingController.open();
   }

   private void onOptionsChanged(Event event) {
      this.refreshUiState();
   }

   /**
    * The import task is built lazily by the thread-switch task through the GL thread controller,
    * which then runs it.
    */
   private Task createImportTask(Uri uri) {
      return new ThreadSwitchTask(this.appController.getGlThreadController(), () -> {
         return this.createLandscapeTask(uri);
      });
   }

   private Task createLandscapeTask(Uri uri) {
      final LandscapeImportTask importTask = new LandscapeImportTask(uri);
      // The listener closes over the task itself, so on finish it can read the error, cancel state
      // and resulting URI.
      importTask.onFinishSignal.add(event -> {
         this.onLandscapeImported(importTask, event);
      });
      return importTask;
   }

   private void onLandscapeImported(LandscapeImportTask importTask, Event event) {
      // An error is only logged; a cancelled import does nothing; a success selects the new
      // landscape as a preview.
      if (importTask.getError() != null) {
         Logger.logSevere("landscape import error");
      } else if (!importTask.isCancelled()) {
         Uri uri = importTask.getLandscapeUri();
         YoStage stage = this.appController.getAppView().stageHost.stage;
         YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, uri.toString());
         task.preview = true;
         this.appController.getStageController().getTaskRunner().run(task, true);
      }
   }

   /**
    * Tasks are always handed to the stage's task runner on the GL thread.
    */
   private void runTask(Task task, boolean isSelfDisposable) {
      this.appController.getGlThreadController().post(() -> {
         this.runTaskOnGlThread(task, isSelfDisposable);
      });
   }

   private void runTaskOnGlThread(Task task, boolean isSelfDisposable) {
      this.appController.getStageController().getTaskRunner().run(task, isSelfDisposable);
   }

   private void showProgress() {
      this.progressView.setVisibility(View.VISIBLE);
      this.progressView.setText(Platform.getString("Please wait..."));
   }

   private void hideProgress() {
      this.progressView.setVisibility(View.GONE);
   }

   private void handleActivityResult(int requestCode, int resultCode, Intent data, boolean fromActivityResult) {
      Logger.logDebug(String.format("handleActivityResult: requestCode=%d, resultCode=%d", Integer.valueOf(requestCode), Integer.valueOf(resultCode)));
      // Without a GL thread controller the result is dropped with a severe log.
      if (this.appController.getGlThreadController() == null) {
         Logger.logSevere("glThreadController is null, skipped");
      } else {
         ActivityResultHandler handler = this.activityResultHandler;
         boolean unhandled;
         // The shared handler claims results of launches it made; only unclaimed request code 18
         // reaches the update controller.
         if (handler != null && handler.handleResult(requestCode, resultCode, data, Boolean.valueOf(fromActivityResult))) {
            unhandled = false;
         } else {
            unhandled = true;
         }

         if (unhandled) {
            if (requestCode == 18) {
               this.appUpdateController.onUpdateComplete(resultCode);
            }

         }
      }
   }

   public void askPermissions(String[] permissions, PermissionCallback callback) {
      // Permissions requested through here use request code 2.
      this.permissionManager.requestPermissions(2, permissions, callback);
   }

   /**
    * The code is dispatched at once while resumed, otherwise stored for onPostResume, where only
    * the latest stored code survives; the intent argument is not read.
    */
   private void deferActivityResult(int requestCode, Intent data) {
      if (!this.resumed) {
         this.pendingRequestCode = requestCode;
      } else {
         this.dispatchActivityResult(requestCode);
      }
   }

   /**
    * Codes 9, 1, 5, 8, 7 and 6 each open a follow-up screen; any other value shows an interstitial
    * ad. Example: a settings result of 5 opens the landscape controller.
    */
   private void dispatchActivityResult(int requestCode) {
      if (requestCode == 9) {
         if (Build.VERSION.SDK_INT >= 21) {
            this.appUpdateController.startUpdateSession(0, result -> this.onRateRequested(result));
         } else {
            this.appUpdateController.openStorePage();
         }

      } else if (requestCode == 1) {
         this.requestBilling(0);
      } else if (requestCode == 5) {
         this.landscapeController.open();
      } else if (requestCode == 8) {
         this.appController.getFeatureController().open();
      } else if (requestCode == 7) {
         this.openLiveWallpaperChooser();
      } else if (requestCode == 6) {
         Intent settingsIntent = new Intent("android.settings.DREAM_SETTINGS");
         // The dream settings screen opens only when an activity can handle its action.
         boolean available = DeviceInfo.isIntentAvailable(this.getActivity(), settingsIntent);
         if (available) {
            this.openDreamSettings();
         }

      } else {
         this.showInterstitialAd();
      }
   }

   private void onRateRequested(AppException result) {
      this.openRatingPage();
   }

   public void requestBilling(int requestCode) {
      // Routes straight to the subscription controller with the given code.
      this.onBillingResult(requestCode);
   }

   private void flushHttpCache() {
      try {
         // The response cache class and its methods are looked up by name, and any failure is
         // ignored, so a missing or failing cache does not stop the pause.
         Object responseCache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke((Object) null);
         if (responseCache != null) {
            Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(responseCache);
         }
      } catch (Exception e) {
      }

   }

   private void showLaunchError(Exception e) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      // Shown instead of building any controller; the OK button finishes the activity.
      builder.setMessage(e.getMessage() + "\nProbably your Android software was modified");
      builder.setTitle("YoWindow cannot be launched");
      builder.setPositiveButton("OK", (dialog, which) -> this.onLaunchErrorOk(dialog, which));
      builder.create().show();
   }

   private void onLaunchErrorOk(DialogInterface dialog, int which) {
      this.getActivity().finish();
   }

   private void openDreamSettings() {
      try {
         Intent intent = new Intent("android.settings.DREAM_SETTINGS");
         DeviceInfo.isIntentAvailable(this.getActivity(), intent);
         // The availability check result is not used; a missing handler is caught and reported
         // with a toast.
         this.startActivity(intent);
      } catch (ActivityNotFoundException e) {
         Toast.makeText(this.getActivity(), Platform.getString("Error"), 0).show();
      }

   }

   private void checkForCrashes() {
      // Registered only in beta distribution, from onCreateView.
      net.hockeyapp.android.CrashManager.register(this.getActivity(), HostModel.getHockeyAppId());
   }

   private void checkForUpdates() {
      // Registered on each resume when update checks are enabled.
      net.hockeyapp.android.UpdateManager.register(this.getActivity(), HostModel.getHockeyAppId(), new net.hockeyapp.android.UpdateManagerListener() {
         @Override
         public boolean canUpdateInMarket() {
            return true;
         }
      });
   }

   public void beginBlocking() {
      // The counter grows even before readiness and is synced in afterAppReady; after readiness
      // each call also goes to the controller.
      ++this.blockingCount;
      if (this.appStarted) {
         this.appController.beginBlocking();
      }
   }

   public void endBlocking() {
      // Decrements and forwards to the controller without checking appStarted; a missing GL thread
      // controller throws.
      if (this.appController.getGlThreadController() == null) {
         throw new RuntimeException("glThreadController is null");
      } else {
         --this.blockingCount;
         this.appController.endBlocking();
      }
   }

   public LocationInfo getCurrentLocationInfo() {
      return this.currentLocationInfo;
   }

   public void openOptionsActivity() {
      if (debugLogging) {
         Logger.logDebug("MainFragment.openOptionsActivity()");
      }

      // Opening settings blocks the app; the result callback ends the session and may trigger a
      // follow-up screen.
      this.beginBlocking();
      Intent intent = new Intent(this.getActivity(), SettingsActivity.class);
      intent.setFlags(intent.getFlags() | 67108864);
      this.activityResultHandler.onResult.addOnce(result -> this.onOptionsResult(intent, result));
      this.activityResultHandler.launch(this, intent);
   }

   private void onOptionsResult(Intent data, ActivityResultHandler.Result result) {
      // The settings result code, not a request code, chooses the follow-up in
      // dispatchActivityResult; the intent passed on is the launch intent captured here.
      boolean end = (Boolean) result.args[0];
      this.deferActivityResult(result.resultCode, data);
      if (end) {
         this.endBlocking();
      }

   }

   public void openRadarActivity() {
      this.beginBlocking();
      Location location = this.appController.getModel().getLocation();
      // Coordinates come from the geolocation when it is one, else from the cached location info;
      // when both are missing no coordinate extras are added.
      boolean isGeoLocation = location.isGeoLocation();
      double lat = Double.NaN;
      double lng = Double.NaN;
      if (isGeoLocation) {
         GeoLocationInfo gi = location.getGeoLocationInfo();
         lat = gi.getLatitude();
         lng = gi.getLongitude();
      }

      if (Double.isNaN(lat) && this.currentLocationInfo != null) {
         EarthPosition ep = this.currentLocationInfo.getEarthPosition();
         lat = ep.getLatitude();
         lng = ep.getLongitude();
      }

      Intent intent = new Intent(this.getActivity(), RadarActivity.class);
      if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
         intent.putExtra("extra_lat", lat);
         intent.putExtra("extra_long", lng);
      }

      LocationInfo info = this.appController.getModel().getLocation().getInfo();
      HostSettings settings = HostApp.getInstance().getSettings();
      boolean apiAvailable = true;
      ForecaRadar.Region locCat = ForecaRadar.Region.OTHER;
      String cid = info.getCountryId();
      // The US region depends on a setting that can disable the API; other regions come from the
      // country id, with OTHER as the default.
      if (info.isUsa()) {
         locCat = ForecaRadar.Region.UNITED_STATES;
         if (!settings.getBoolean("foreca_radar_us_enabled")) {
            apiAvailable = false;
         }
      } else if (LocationConstants.isForecaEuropeanRadarCountry(cid)) {
         locCat = ForecaRadar.Region.EU;
      } else if ("1861060".equals(cid)) {
         locCat = ForecaRadar.Region.JAPAN;
      } else if ("2077456".equals(cid)) {
         locCat = ForecaRadar.Region.AUSTRALIA;
      }

      intent.putExtra("extra_loc_cat", locCat.getId());
      String baseUrl = settings.getString("foreca_radar_base_url");
      // Both ids are stored encoded in settings and decoded here; a bad Base64 value yields a null
      // extra.
      String networkId = this.decodeValue(settings.getString("network_id_new"));
      String cpId = this.decodeValue(settings.getString("content_provider_id_new"));
      // The API flag is 1 unless the US setting switched it off.
      intent.putExtra("extra_api", apiAvailable ? 1 : 0);
      intent.putExtra("extra_base_url", baseUrl);
      intent.putExtra("extra_network_id", networkId);
      intent.putExtra("extra_content_provider_id", cpId);
      intent.putExtra("extra_resolved_location_id", location.getResolvedId());
      intent.setFlags(intent.getFlags() | 67108864);
      this.activityResultHandler.onResult.addOnce(result -> this.onRadarClosed(result));
      this.activityResultHandler.launch(this, intent);
   }

   private void onRadarClosed(ActivityResultHandler.Result result) {
      if ((Boolean) result.args[0]) {
         this.endBlocking();
      }
   }

   public void openLiveWallpaperChooser() {
      // The chooser is pointed at this package's wallpaper component; the result callback does
      // nothing, and this launch begins no blocking session.
      ComponentName component = new ComponentName(this.getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
      Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
      intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", component);
      this.activityResultHandler.onResult.addOnce(result -> onLiveWallpaperResult(result));
      this.activityResultHandler.launch(this, intent);
   }

   private String decodeValue(String encoded) {
      try {
         byte[] encodedBytes = Base64.decode(encoded);
         this.xorWithKey(encodedBytes);
         // The decoded bytes become a string with the platform default charset.
         return new String(encodedBytes);
      } catch (IOException e) {
         return null;
      }
   }

   // Decodes the bytes in place with a repeating XOR key.
   private void xorWithKey(byte[] bytes) {
      int length = bytes.length;
      for (int i = 0; i < length; i++) {
         // Each byte is XORed with the key character at index i % 26; example: byte 27 uses key
         // character 1.
         bytes[i] = (byte) (bytes[i] ^ "XOR_KEY_PLACEHOLDER_000000".charAt(i % 26));
      }
   }

   public static Intent createLocationSearchIntent(Context context, String query, boolean showRecents) {
      Intent intent = new Intent(context, LocationSearchActivity.class);
      intent.setFlags(intent.getFlags() | 67108864);
      intent.setAction("android.intent.action.SEARCH");
      intent.putExtra("query", query);
      String url = YoServer.geti().locationServerUrl;
      // Without a location server URL a failure with stack is logged and null is returned, so
      // callers must check the returned intent.
      if (url == null) {
         Logger.failWithStack("locationServerUrl is null, skipped");
         return null;
      } else {
         intent.putExtra("extraServerUrl", url);
         intent.putExtra("extraLanguage", Platform.normalize(Platform.getLanguage()));
         intent.putExtra("extra_show_recents", showRecents);
         return intent;
      }
   }

   public void selectLocationFromIntent(Intent intent) {
      String selectedId = null;
      boolean isHomeSearchResult = false;
      // A null intent leaves both values at their defaults and only the system UI is updated.
      if (intent != null) {
         selectedId = intent.getStringExtra("extraLocationId");
         isHomeSearchResult = intent.getBooleanExtra("initialHomeSearch", false);
      }

      // A first home search logs whether a place was found and, if so, gives that place a fixed
      // landscape id.
      if (isHomeSearchResult) {
         Bundle bundle = new Bundle();
         bundle.putString("found", Boolean.toString(selectedId != null));
         RsSystemContext.getInstance().analytics.logEvent("initial_home_search", bundle);
         if (selectedId != null) {
            LocationInfo info = LocationInfoCollection.geti().get(selectedId);
            info.setLandscapeId("com.yowindow.village");
         }
      }

      if (selectedId != null) {
         // A chosen place becomes the fixed home, geolocation is turned off, and home is selected.
         LocationManager manager = HostApp.getInstance().getModel().getLocationManager();
         manager.selectLocation(Location.ID_HOME, true);
         manager.setFixedHomeId(selectedId);
         manager.setGeoLocationEnabled(false);
         manager.apply();
      }

      this.updateSystemUi();
   }

   public void openLandscapeOrganizer(Bundle arguments) {
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      RsSystemContext.getInstance().analytics.logEvent("open_landscape_organizer", new Bundle());
      Location location = this.appController.getModel().getLocation();
      // The landscape of the current location is preselected; arguments copied in after it can
      // override that value.
      bundle.putString("selectedLandscapeId", HostApp.getInstance().getModel().getLandscapeId(location.getId()));
      LandscapeInfo info = this.appController.getAppView().stageHost.stage.getLandscape().info;
      if (arguments != null) {
         bundle.putAll(arguments);
      }

      // The fragment path blocks here and shows the organizer; the activity path blocks in
      // startLocationOrganizerActivity.
      if (this.useFragmentOrganizer) {
         this.beginBlocking();
         this.showLandscapeOrganizer(bundle);
      } else {
         intent.putExtras(bundle);
         intent.setClass(this.getActivity(), LandscapeOrganizerActivity.class);
         this.startLandscapeOrganizerActivity(intent);
      }

   }

   @Deprecated
   private void startLandscapeOrganizerActivity(Intent intent) {
      // Its result ends the blocking session only when the result flag is set.
      this.beginBlocking();
      this.activityResultHandler.onResult.addOnce(result -> this.onLandscapeOrganizerResult(result));
      this.activityResultHandler.launch(this, intent);
   }

   private void onLandscapeOrganizerResult(ActivityResultHandler.Result result) {
      this.onLandscapeOrganizerFinish(result.resultCode, result.data);
      if ((Boolean) result.args[0]) {
         this.endBlocking();
      }

   }

   private void showLandscapeOrganizer(Bundle bundle) {
      FirebaseAnalytics analytics = RsSystemContext.getInstance().analytics;
      FragmentActivity activity = this.getActivity();
      analytics.setCurrentScreen(activity, "Landscape Organizer", (String) null);
      FragmentManager fm = this.getChildFragmentManager();
      // An existing organizer fragment is reused unless its ViewModel reports that the new
      // arguments need a fresh one; then it is removed and a new one is added.
      Fragment fragment = fm.findFragmentById(R.id.landscape_organizer_container);
      boolean applied = false;
      if (fragment != null) {
         LandscapeOrganizerArgs args = LandscapeOrganizerArgs.fromBundle(bundle);
         applied = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class).needsRecreate(args);
      }

      if (applied && fragment != null) {
         this.removeLandscapeOrganizer();
         fragment = null;
      }

      // A reused fragment is observed again, since hiding it removed its result observers.
      if (fragment != null) {
         this.observeLandscapeOrganizer(fragment);
         this.updateLandscapeOrganizer(bundle);
      } else {
         LandscapeOrganizerFragment landscapeOrganizer = new LandscapeOrganizerFragment();
         landscapeOrganizer.setArguments(bundle);
         // A new fragment is observed only once its onCreated event fires, when its ViewModel can
         // be reached.
         landscapeOrganizer.onCreated.add(created -> {
            this.onOrganizerFragmentCreated(created);
         });
         fm.beginTransaction().setTransition(4097).add(R.id.landscape_organizer_container, landscapeOrganizer).commit();
      }

   }

   private void onOrganizerFragmentCreated(Fragment fragment) {
      this.observeLandscapeOrganizer(fragment);
   }

   private void onLandscapeOrganizerClosed(LandscapeOrganizerResult r) {
      this.hideLandscapeOrganizer();
      // A changed, deleted or reset landscape removes the fragment, so the next open builds a
      // fresh organizer.
      if (r.landscapeChanged || r.landscapeDeleted || r.organizerReset) {
         this.removeLandscapeOrganizer();
      }

      // Before readiness the result is stored for afterAppReady; afterwards blocking ends and the
      // result is turned into an intent for onLandscapeOrganizerFinish.
      if (!this.isAppStarted()) {
         this.pendingLandscapeResult = r;
      } else {
         if (this.appStarted) {
            this.endBlocking();
         }

         Intent data = new Intent();
         r.fillIntent(data);
         this.onLandscapeOrganizerFinish(r.resultCode, data);
         this.pendingLandscapeResult = null;
      }
   }

   private void updateLandscapeOrganizer(Bundle bundle) {
      FragmentManager fm = this.getChildFragmentManager();
      Fragment fragment = fm.findFragmentById(R.id.landscape_organizer_container);
      // The ViewModel receives the new arguments before load and onShow, and the fragment is shown
      // after.
      LandscapeOrganizerViewModel model = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
      model.update(bundle);
      // the categories listed anew for the location and its landscape now in force
      model.load();
      model.onShow();
      fm.beginTransaction().show(fragment).setTransition(4097).commit();
   }

   private void hideLandscapeOrganizer() {
      RsSystemContext.getInstance().analytics.setCurrentScreen(this.getActivity(), (String) null, (String) null);
      FragmentManager fm = this.getChildFragmentManager();
      Fragment fragment = fm.findFragmentById(R.id.landscape_organizer_container);
      // Only a visible fragment is hidden; its result observers are removed, so results are not
      // delivered while it is hidden.
      if (fragment != null && fragment.isVisible()) {
         fm.beginTransaction().hide(fragment).setTransition(8194).commitAllowingStateLoss();
         LandscapeOrganizerViewModel model = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
         model.onHide();
         model.getResult().removeObservers(this);
      }
   }

   private void onLandscapeObserved(LandscapeOrganizerResult r) {
      this.onLandscapeOrganizerClosed(r);
   }

   /**
    * Result code 11 requests billing with code 1; any other code applies the chosen landscape to
    * the current location, ending a photo guide on the way.
    */
   public void onLandscapeOrganizerFinish(int resultCode, Intent intent) {
      if (intent != null) {
         if (resultCode == 11) {
            this.requestBilling(1);
         } else {
            String selectedLandscapeId = intent.getStringExtra("selectedLandscapeId");
            boolean sameLandscape = intent.getBooleanExtra("extra_landscape_modified", false);
            Logger.w("MainFragment", "onLandscapeOrganizerFinish: selectedLandscapeId=%s", new Object[]{selectedLandscapeId});
            boolean landscapeUnlocked = intent.getBooleanExtra("extra_landscape_unlocked", false);
            String landscapeName = intent.getStringExtra("extra_landscape_name");
            Guide guide = this.guideController.getCurrentGuide();
            if (guide instanceof PhotoLandscapeGuide) {
               PhotoLandscapeGuide photoLandscapesGuide = (PhotoLandscapeGuide) guide;
               if (photoLandscapesGuide.isActive()) {
                  photoLandscapesGuide.finish(!intent.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true));
               }
            }

            Location current = this.getAppController().getModel().getLocation();
            LocationManager man = current.getManager();
            // The geolocation target is only possible when the current location is a geolocation;
            // example: with the extra set, city info gets "#global" and the geolocation info gets
            // the landscape.
            boolean sendToGeoLocation = current.isGeoLocation() ? intent.getBooleanExtra("extra_select_to_geo_location", false) : false;
            String landscapeId;
            // With no selected landscape the location keeps the landscape already stored for it.
            if (selectedLandscapeId == null) {
               landscapeId = HostApp.getInstance().getModel().getLandscapeId(current.getId());
            } else {
               landscapeId = selectedLandscapeId;
            }

            LocationInfo selectedLi = current.resolveCityInfo();
            if (sendToGeoLocation) {
               GeoLocationInfo gi = current.getGeoLocationInfo();
               selectedLi.setLandscapeId("#global");
               gi.setLandscape(landscapeId);
            } else {
               selectedLi.setLandscapeId(landscapeId);
            }

            selectedLi.apply();
            man.invalidate();
            man.apply();
            // Only an actual selection marks the landscape as chosen and reloads the stage; a
            // built-in landscape id sets dayImmediate.
            if (selectedLandscapeId != null) {
               AppPreferences.markLandscapeSelected();
               final boolean dayImmediate = LandscapeIds.isBuiltIn(selectedLandscapeId);
               this.appController.getGlThreadController().post(() -> {
                  this.applyLandscape(selectedLandscapeId, sameLandscape, dayImmediate);
               });
            }

            // An unlock shows a toast; any other finish requests an interstitial ad.
            if (landscapeUnlocked) {
               Toast.makeText(this.getActivity(), Platform.getString("Landscape \"{0}\" unlocked.", landscapeName), Toast.LENGTH_LONG).show();
            } else {
               this.showInterstitialAd();
            }
         }
      }
   }

   private void applyLandscape(String landscapeId, boolean sameLandscape, boolean dayImmediate) {
      if (!this.disposed) {
         LandscapeInfo li = this.appController.getAppView().stageHost.stage.getLandscape().info;
         // The stage loads only a different landscape, or the same one when it was modified.
         if (!Utils.equal((Object) li.getId(), (Object) landscapeId) || sameLandscape) {
            // Phones load immediately, as do non-built-in landscapes; example: a tablet with a
            // built-in landscape passes false.
            boolean loadImmediate = DeviceMetrics.isPhone || !dayImmediate;
            this.appController.selectStageLandscape(landscapeId, loadImmediate);
         }
      }
   }

   private void removeLandscapeOrganizer() {
      Logger.w("MainFragment", "removeLandscapeOrganizer");
      if (this.getLandscapeOrganizer() == null) {
         return;
      }

      // Observers are detached before the fragment is removed, so no late results arrive.
      this.detachLandscapeOrganizer();
      this.getChildFragmentManager().beginTransaction().remove(this.getLandscapeOrganizer()).commitAllowingStateLoss();
   }

   private void observeLandscapeOrganizer(Fragment fragment) {
      LandscapeOrganizerViewModel model = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
      // Both observers use this fragment as lifecycle owner, so they are only active while it is.
      model.getResult().observe(this, landscapeObserver);
      model.getRemoveRequest().observe(this, organizerClosedObserver);
   }

   private void detachLandscapeOrganizer() {
      LandscapeOrganizerFragment fragment = this.getLandscapeOrganizer();
      if (fragment == null) {
         return;
      }

      LandscapeOrganizerViewModel model = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
      model.getResult().removeObservers(this);
      model.getRemoveRequest().removeObservers(this);
   }

   private LandscapeOrganizerFragment getLandscapeOrganizer() {
      return (LandscapeOrganizerFragment) this.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
   }

   private void onOrganizerClosedObserved(Boolean closed) {
      // Only a true remove request removes the organizer.
      if (!closed) {
         return;
      }
      this.removeLandscapeOrganizer();
   }

   private void onPhotoLandscapeResult(int resultCode, Intent intent) {
      if (intent == null) {
         return;
      }
      // Only a result of -1 with data counts; it marks a photo landscape as made and saves the
      // editor's options for the next session.
      if (resultCode != -1) {
         return;
      }

      AppPreferences.markPhotoLandscapeMade();
      RsSystemContext.getInstance().analytics.setUserProperty("photo_landscape_made", "true");
      if (intent.hasExtra("extra_params")) {
         Bundle bundle = intent.getBundleExtra("extra_params");
         new SkyEraserOptions().save(bundle);
      }
      String photoId = intent.getDataString();
      // An updated landscape removes the cached organizer and selects the photo as a preview on
      // the GL thread.
      if (intent.getBooleanExtra("param_landscape_updated", false)) {
         this.removeLandscapeOrganizer();
         this.appController.getGlThreadController().post(() -> {
            this.selectLandscape(photoId);
         });
      }
   }

   private void selectLandscape(String landscapeId) {
      YoStage stage = this.appController.getAppView().stageHost.stage;
      YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(stage, landscapeId);
      task.preview = true;
      this.appController.getStageController().getTaskRunner().run(task, true);
   }

   public void openSearchPanel() {
      // The one-shot listener removes itself before ending the blocking session begun just below.
      this.searchPanel.onClose.add(new EventListener() {
         @Override
         public void onEvent(Object event) {
            this.onSearchDone((Event) event);
         }

         public void onSearchDone(Event event) {
            MainFragment.this.searchPanel.onClose.remove(this);
            MainFragment.this.endBlocking();
         }
      });
      this.beginBlocking();
      this.searchPanel.open();
   }

   public void openWeatherSettings() {
      this.beginBlocking();
      Intent intent = new Intent(this.getActivity(), WeatherSettingsActivity.class);
      this.activityResultHandler.onResult.addOnce(result -> this.onWeatherSettingsResult(result));
      this.activityResultHandler.launch(this, intent);
   }

   private void onWeatherSettingsResult(ActivityResultHandler.Result result) {
      this.onWeatherSettingsData(result.data);
      if ((Boolean) result.args[0]) {
         this.endBlocking();
      }

   }

   private void onWeatherSettingsData(Intent data) {
      // Only data coming back triggers a reload, a system UI update and an ad.
      if (data != null) {
         LocationManager manager = HostApp.getInstance().getModel().getLocationManager();
         manager.invalidate();
         manager.apply();
         this.updateSystemUi();
         this.showInterstitialAd();
      }

   }

   public OverflowMenu getDialogController() {
      return this.dialogController;
   }

   public SharingController getSharingController() {
      return this.sharingController;
   }

   public SettingsController getSettingsController() {
      return this.settingsController;
   }

   public LandscapeFeatureController getLandscapeFeatureController() {
      return this.landscapeFeatureController;
   }

   public void updateScreenBrightness() {
      float brightness = BrightnessOptions.get();
      // A paused fragment gets brightness 0, otherwise the stored option.
      float value = this.paused ? 0.0F : brightness;
      this.appController.getBrightnessController().setBrightness(value);
   }

   public void requestStoragePermission(PermissionCallback callback) {
      // Storage permission uses request code 3.
      this.permissionManager.requestPermissions(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, callback);
   }

   public void openRatingPage() {
      String url = HostModel.getRateUrl();
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(Uri.parse(url));

      try {
         // If no activity handles the rate URL, a fixed store link is opened instead.
         this.startActivity(intent);
      } catch (ActivityNotFoundException e) {
         Intent marketIntent = new Intent("android.intent.action.VIEW");
         marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
         this.startActivity(marketIntent);
      }

   }

   private void onTimerTick(Event event) {
      this.updateSystemUi();
   }

   private void applyWindowFlags() {
      // The dispatcher check asserts that this runs on the dispatcher's thread.
      RsSystemContext.getInstance().dispatcher.checkThread();
      if (AppPreferences.isStatusBarVisible() && (Build.VERSION.SDK_INT >= 19 || !AppPreferences.isImmersiveMode())) {
         this.getActivity().getWindow().clearFlags(1024);
         this.getActivity().getWindow().setFlags(1024, 2048);
      } else {
         this.getActivity().getWindow().setFlags(1024, 1024);
      }
   }

   public void updateSystemUi() {
      RsSystemContext.getInstance().dispatcher.checkThread();
      if (Logger.debugMenuEnabled) {
         // The debug menu forces a fixed visibility and skips window flags; kiosk mode adds its
         // own flag after the normal path.
         this.mainContentLayout.setSystemUiVisibility(1028);
      } else {
         this.applyWindowFlags();
         this.applyFullscreen(AppPreferences.isImmersiveMode());
         if (Logger.kioskMode) {
            this.mainContentLayout.setSystemUiVisibility(4);
         }

      }
   }

   private void applyFullscreen(boolean on) {
      // From SDK 19 visibility flags are used, below that window flags.
      if (Build.VERSION.SDK_INT >= 19) {
         this.applySystemUiFlags(on);
      } else if (on) {
         this.getActivity().getWindow().setFlags(1024, 1024);
      } else {
         this.getActivity().getWindow().clearFlags(1024);
         this.getActivity().getWindow().setFlags(1024, 2048);
      }

   }

   private void applySystemUiFlags(boolean fullscreen) {
      int flags;
      if (!AppPreferences.isStatusBarVisible()) {
         flags = 1028;
      } else {
         flags = 0;
      }

      // Example: status bar hidden and fullscreen gives 1028 | 0x404 | 0xa02 = 0xE06, as does a
      // visible status bar; not fullscreen gives 1028 or 0.
      int visibility = fullscreen ? flags | 0x404 | 0xa02 : flags;
      this.mainContentLayout.setSystemUiVisibility(visibility);
   }

   public void openLocationOrganizer() {
      // The open request is posted to the GL thread and skipped while the host is busy.
      this.getAppController().getGlThreadController().post(() -> {
         this.requestLocationDialog();
      });
   }

   private void requestLocationDialog() {
      if (!this.isHostBusy()) {
         this.getAppController().getStageController().getLocationController().open();
      }
   }

   private void showNewLandscapesGuide() {
      // A running guide takes precedence; the new-landscapes guide is started only when none is
      // active.
      if (this.guideController.getCurrentGuide() != null) {
         return;
      }

      NewLandscapesGuide guide = new NewLandscapesGuide(this.guideController);
      guide.fromIntent = true;
      this.guideController.startGuide(guide);
   }

   private void onHomeLocationAction(Event event) {
      // The top-bar location button queues this on the dispatcher; once disposed nothing happens.
      RsSystemContext.getInstance().dispatcher.enqueue(() -> this.onInfoDispatched());
   }

   private Unit onInfoDispatched() {
      if (this.disposed) {
         return null;
      } else {
         this.checkAppUpdates();
         return null;
      }
   }

   /**
    * Opens the location organizer unless it is open; a missing fixed home marks this as the first
    * search.
    */
   public void checkAppUpdates() {
      if (this.locationOrganizer.isOpen()) {
         return;
      }

      boolean firstSearch = HostApp.getInstance().getModel().getLocationManager().getFixedHomeId() == null;

      // Each listener removes itself on its first event; opened begins blocking and closed ends
      // it, keeping the counter paired.
      final EventListener searchOpenedListener = new EventListener() {
         @Override
         public void onEvent(Object event) {
            this.onSearchOpenedEvent((Event) event);
         }

         public void onSearchOpenedEvent(Event event) {
            MainFragment.this.locationOrganizer.onOpened.remove(this);
            MainFragment.this.onSearchOpened();
         }
      };

      final EventListener searchClosedListener = new EventListener() {
         @Override
         public void onEvent(Object event) {
            this.onSearchClosedEvent((Event) event);
         }

         public void onSearchClosedEvent(Event event) {
            MainFragment.this.locationOrganizer.onClosed.remove(this);
            MainFragment.this.onSearchClosed();
         }
      };

      this.locationOrganizer.onOpened.add(searchOpenedListener);
      this.locationOrganizer.onClosed.add(searchClosedListener);
      this.locationOrganizer.open(firstSearch);
   }

   private void onSearchOpened() {
      if (debugLogging) {
         Logger.logDebug("MainFragment.onSearchOpened()");
      }

      this.beginBlocking();
   }

   private void onSearchClosed() {
      if (debugLogging) {
         Logger.logDebug("MainFragment.onSearchClosed()");
      }

      this.endBlocking();
      // The follow-up runs 300 ms later on the handler and returns when the controller is gone.
      this.handler.postDelayed(() -> {
         this.refreshLocationAfterSearch();
      }, 300L);
   }

   private void refreshLocationAfterSearch() {
      if (this.getAppController() == null) {
         return;
      }
   }

   public void onLocationOrganizerFinish(String locationId, boolean updateHome, boolean modified) {
      showInterstitialAd();
      LocationManager man = HostApp.getInstance().getModel().getLocationManager();
      // An empty id without a home update only applies the manager, and only when something was
      // modified.
      if (TextUtils.isEmpty(locationId) && !updateHome) {
         if (modified) {
            man.apply();
         }

      } else {
         String homeId = man.getFixedHomeId();
         String selectedId = updateHome ? Location.ID_HOME : locationId;
         // Choosing the fixed home id while geolocation is off is treated as selecting home.
         if (selectedId.equals(homeId) && !man.isGeoLocationEnabled()) {
            selectedId = Location.ID_HOME;
         }

         // A non-home id missing from the collection throws.
         boolean external = selectedId != null && !Location.ID_HOME.equals(selectedId) && LocationInfoCollection.geti().get(selectedId) == null;
         if (external) {
            throw new RuntimeException("LocationInfo not found, selectedId=" + selectedId);
         } else {
            if (selectedId == null) {
               selectedId = man.getSelectedId();
            }
            // The initial home search assigns a fixed landscape to the resolved city and sets the
            // fixed home to the raw id.
            if (locationOrganizer.isInitialHomeSearch()) {
               String beautifiedId = Location.resolveCityId(locationId);
               LocationInfo li = LocationInfoCollection.geti().get(beautifiedId);
               li.setLandscapeId("com.yowindow.village");
               li.apply();
               man.setFixedHomeId(locationId);
            }

            // An empty selected id falls back to the most recent location, logging severe when
            // there is none.
            if (!TextUtils.isEmpty(selectedId)) {
               man.selectLocation(selectedId, Location.ID_HOME.equals(selectedId));
            } else {
               String recent = man.getRecentLocation();
               if (recent != null) {
                  man.selectLocation(recent);
               } else {
                  Logger.logSevere("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
               }
            }
            man.apply();

            // The location is refreshed on the GL thread unless disposed.
            this.appController.getGlThreadController().post(() -> {
               this.setLocationAudio();
            });
         }
      }
   }

   private void setLocationAudio() {
      if (!this.disposed) {
         this.appController.refreshLocation(true);
      }

   }

   private void requestWallpaperPermission() {
      // Below SDK 29 the request is only logged as an error.
      if (Build.VERSION.SDK_INT < 29) {
         Crashlytics.logException(new IllegalStateException("Wallpaper permission asked prior Android Q"));
      } else {
         this.requestLocationPermission();
      }
   }

   private void requestLocationPermission() {
      // A pending wizard is cancelled after logging; test mode throws instead.
      if (this.locationPermissionWizard != null) {
         IllegalStateException e = new IllegalStateException("myLocationPermissionWizard is pending");
         if (Logger.testMode) {
            throw e;
         }

         Crashlytics.logException(e);
         this.locationPermissionWizard.cancel();
      }

      long millis = TimeUtils.now();
      // The request time is stored before the wizard starts; the finish listener clears the field.
      AppPreferences.wallpaperLocationPermission.setLastRequestTime(millis);
      this.locationPermissionWizard = new LocationPermissionWizard(this.permissionManager, 2);
      this.locationPermissionWizard.setMessage(Platform.getString("YoWindow Wallpaper is not able to display your current location."));
      this.locationPermissionWizard.onFinish.addOnce(this.permissionWizardFinishedListener);
      this.locationPermissionWizard.start();
   }

   private void showInterstitialAd() {
      InterstitialController interstitialController = this.appController.getInterstitialController();
      // Ads are requested only when the controller provides an interstitial controller.
      if (interstitialController != null) {
         interstitialController.requestShow();
      }
   }

   private static void onRunningFileTasksStart(Event event) {
      Logger.logDebug("FilePurgeManager.runningFileTasks.start");
   }

   private static void onRunningFileTasksFinish(Event event) {
      Logger.logDebug("FilePurgeManager.runningFileTasks.finish");
   }

   @Override
   public MainActivity getMainActivity() {
      return (MainActivity) this.getActivity();
   }

   private void onRecentLocationsFailed(ResolvableApiException exception) {
      // On one store the error is ignored.
      if (Distribution.store == HostModel.Store.AMAZON) {
         return;
      }
      this.showLocationError(exception);
   }

   public AppController getAppController() {
      return this.appController;
   }

   public boolean isAppStarted() {
      return this.appStarted;
   }

   public AppModel getLocationModel() {
      return this.getAppController().getModel();
   }

   public GuideController getGuideController() {
      return this.guideController;
   }

   public PermissionManager getPermissionManager() {
      return this.permissionManager;
   }

   public AppUpdateController getAppUpdateController() {
      return this.appUpdateController;
   }

   public long getLastFrameTime() {
      return this.lastFrameTime;
   }

   public ActivityResultHandler getActivityResultHandler() {
      return this.activityResultHandler;
   }

   private void showLocationError(ResolvableApiException exception) {
   }

   private static void onLiveWallpaperResult(ActivityResultHandler.Result result) {
   }

   private static void ignoreEvent(Event event) {
   }

   /**
    * Holds one activity result that onActivityResult received before the app was ready.
    */
   public class ActivityResult {
      private int requestCode;
      private int resultCode;
      private Intent data;

      public ActivityResult(int requestCode, int resultCode, Intent data) {
         this.requestCode = requestCode;
         this.resultCode = resultCode;
         this.data = data;
      }

      public int getRequestCode() {
         return this.requestCode;
      }

      public int getResultCode() {
         return this.resultCode;
      }

      public Intent getData() {
         return this.data;
      }
   }
}
