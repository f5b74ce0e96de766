package yo.host;

import android.app.Application;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.cache.BitmapManager;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import yo.alarm.AlarmService;
import yo.host.billing.BillingController;
import yo.host.billing.BillingService;
import yo.host.model.HostModel;
import yo.host.model.StoreInfo;
import yo.host.model.options.AppOptions;
import yo.host.model.options.AppPreferences;
import yo.host.model.options.DebugOptions;
import yo.host.model.options.OptionsStorage;
import yo.app.AppUnits;
import yo.host.job.JobsController;
import yo.host.location.LocationMomentModel;
import yo.host.migration.MigrationJob;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.host.worker.WeatherCachePurgeWorker;
import yo.lib.model.landscape.api.ShowcaseWebClient;
import yo.lib.model.server.AppdataServer;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.notification.LandscapeNotificationController;
import yo.notification.OngoingNotificationController;
import yo.widget.small.MiniWidgetProvider;

/**
 * The application: opens the options, makes the host (model, remote config, settings, licence)
 * and starts the host's parts.
 */
public class HostApp extends Application implements Configuration.Provider {
	private static final String WALLPAPER_SERVICE = "yo.wallpaper.Wallpaper";

	private static HostApp ourInstance;

	/**
	 * The host, as the activities' base class takes it.
	 */
	public HostApp hostContext;
	public HostApp config;
	public HostApp controller;

	/**
	 * Why the app can't start, null when it can.
	 */
	public Exception launchError;

	public FirebaseAnalytics analytics;
	public EventsLogger appEventsLogger;
	public Signal<Event> onOngoingNotificationSwitch = new Signal<>();
	public Signal<Event> onWallpaperInstalledSwitch = new Signal<>();

	private Host myHost;
	private BillingController myBillingController;
	private HostComponent myComponent;
	private LifecycleMonitor myLifecycleMonitor;
	private SaleInfo mySaleInfo;
	private Boolean myIsWallpaperInstalled;
	private JobsController myJobsController;
	private AlarmService myAlarmService;
	private LocationMomentModel myLocationMomentModel;
	private OngoingNotificationController myOngoingNotificationController;
	private LandscapeNotificationController myLandscapeNotificationController;
	/**
	 * Tries the notifications' start again when a location info arrives or home changes.
	 */
	private final EventListener onHomeInfoMaybeReady = e -> myHost.post(this::startNotifications);

	public static HostApp getInstance() {
		return ourInstance;
	}

	public static HostApp geti() {
		return ourInstance;
	}

	public static HostApp get() {
		return ourInstance;
	}

	/**
	 * Points the app's servers at the given one: the weather and location server, the showcase API
	 * (under its "api/" path) and the appdata server (under its "appdata/" path).
	 */
	public static void applyServerUrl(String serverUrl) {
		YoServer.geti().setServerUrl(serverUrl);
		Uri server = Uri.parse(serverUrl);
		String root = server.getScheme() + "://" + server.getEncodedAuthority() + "/";
		ShowcaseWebClient.baseUrl = root + "api/";
		AppdataServer.setBaseUrl(root + "appdata/");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ourInstance = this;
		hostContext = this;
		config = this;
		controller = this;

		// a failure of the start-up steps is kept: the main screen shows it and does not start
		try {
			startUp();
		} catch (RuntimeException e) {
			launchError = e;
			Crashlytics.logException(e);
		}
	}

	private void startUp() {
		RsSystemContext.initialize(this);
		BitmapManager.init(this);
		OptionsStorage.init(this);
		AppUnits.load();
		AppPreferences.onStart(this);
		AppOptions.onStart(this);
		StoreInfo.init(this);
		// The server has no built-in address: the one the debug options keep (a stand-in server
		// on 127.0.0.1, for example) is used.
		String serverUrl = DebugOptions.getServerUrl();
		if (serverUrl != null) {
			applyServerUrl(serverUrl);
		}

		try {
			analytics = FirebaseAnalytics.getInstance(this);
		} catch (RuntimeException e) {
			// no Google services configuration: events are not recorded
			analytics = null;
		}
		RsSystemContext.geti().analytics = analytics;
		appEventsLogger = new EventsLogger(analytics);

		myLifecycleMonitor = new LifecycleMonitor();
		registerActivityLifecycleCallbacks(myLifecycleMonitor);

		myBillingController = new BillingController(new BillingService());
		myBillingController.start();
		myComponent = new HostComponent(this);

		myHost = new Host(this, myBillingController);
		mySaleInfo = new SaleInfo(myHost.getSettings());

		myLocationMomentModel = new LocationMomentModel();
		// Logger.verbose: the user's landscapes live in the shared storage folder (moved by the migration)
		Logger.verbose = AppPreferences.getBoolean(MigrationJob.KEY_MOVED, false);
		myHost.getModel().start();
		myHost.onModelReady();
		startWork();
	}

	/**
	 * Schedules the periodic background work.
	 */
	private void startWork() {
		WeatherCachePurgeWorker.enqueue(this);
		CheckShowcaseVersionWorker.enqueuePeriodic(this);
		myJobsController = new JobsController();
		myHost.onReady(() -> {
			MiniWidgetProvider.start(this);
			myJobsController.start();
			startNotifications();
		});
	}

	/**
	 * The rain, ongoing and new-landscapes notifications all read home's location info: they
	 * start once it is in LocationInfoCollection, at once when it is there already, else when it
	 * arrives (the first location detected, home's info downloaded).
	 */
	private void startNotifications() {
		if (myOngoingNotificationController != null) {
			return;
		}
		LocationManager locationManager = getModel().getLocationManager();
		LocationInfoCollection infos = LocationInfoCollection.geti();
		if (infos.get(locationManager.resolveHomeId()) == null) {
			if (!infos.onInfoAdded.has(onHomeInfoMaybeReady)) {
				infos.onInfoAdded.add(onHomeInfoMaybeReady);
				locationManager.onChange.add(onHomeInfoMaybeReady);
			}
			return;
		}
		infos.onInfoAdded.remove(onHomeInfoMaybeReady);
		locationManager.onChange.remove(onHomeInfoMaybeReady);

		myHost.getRainNotificationController().start();
		myOngoingNotificationController = new OngoingNotificationController(this);
		myOngoingNotificationController.start();
		myLandscapeNotificationController = new LandscapeNotificationController(this);
		myLandscapeNotificationController.start();
	}

	/**
	 * The status bar notification with home's weather, null until home's info is known.
	 */
	public OngoingNotificationController getOngoingNotificationController() {
		return myOngoingNotificationController;
	}

	public JobsController getJobsController() {
		return myJobsController;
	}

	@Override
	public void onTerminate() {
		myHost.shutdown();
		myBillingController.dispose();
		super.onTerminate();
	}

	@NonNull
	@Override
	public Configuration getWorkManagerConfiguration() {
		// JobsController's own JobScheduler ids run from 1 (the geo-location download) upwards, so
		// WorkManager takes its ids from a range of its own
		return new Configuration.Builder().setJobSchedulerJobIdRange(10000, 20000).build();
	}

	public Context getContext() {
		return this;
	}

	public Host getHost() {
		return myHost;
	}

	public HostModel getModel() {
		return myHost.getModel();
	}

	public HostModel getHostModel() {
		return myHost.getModel();
	}

	public HostSettings getSettings() {
		return myHost.getSettings();
	}

	public RemoteConfig getRemoteConfig() {
		return myHost.getRemoteConfig();
	}

	public BillingController getBillingController() {
		return myBillingController;
	}

	public HostComponent getComponent() {
		return myComponent;
	}

	/**
	 * The location and moment the wallpaper and the widgets show.
	 */
	public LocationMomentModel getLocationMomentModel() {
		return myLocationMomentModel;
	}

	public LifecycleMonitor getLifecycleMonitor() {
		return myLifecycleMonitor;
	}

	public SaleInfo getSaleInfo() {
		return mySaleInfo;
	}

	public WorkManager getWorkManager() {
		return WorkManager.getInstance(this);
	}

	public boolean isModelLoaded() {
		return myHost.isReady();
	}

	public void post(Runnable runnable) {
		myHost.post(runnable);
	}

	public void runWhenReady(Function0<Unit> callback) {
		myHost.onReady(callback::invoke);
	}

	public boolean isOngoingNotificationEnabled() {
		return OptionsStorage.getBoolean("ongoing_notification", false);
	}

	public void setOngoingNotificationEnabled(boolean value) {
		if (isOngoingNotificationEnabled() == value) {
			return;
		}
		OptionsStorage.setBoolean("ongoing_notification", value);
		onOngoingNotificationSwitch.dispatch(new Event(Event.CHANGE));
	}

	/**
	 * The app's live wallpaper is the one the system shows.
	 */
	public boolean isWallpaperInstalled() {
		if (myIsWallpaperInstalled == null) {
			myIsWallpaperInstalled = readWallpaperInstalled();
		}
		return myIsWallpaperInstalled;
	}

	public boolean hasWallpaper() {
		return isWallpaperInstalled();
	}

	public AlarmService getAlarmManager() {
		if (myAlarmService == null) {
			myAlarmService = new AlarmService();
		}
		return myAlarmService;
	}

	public boolean isWallpaperRunning() {
		return readWallpaperInstalled();
	}

	/**
	 * Called when the system's wallpaper may have changed (the wallpaper service starts or
	 * stops).
	 */
	public void updateWallpaperInstalled() {
		boolean installed = readWallpaperInstalled();
		if (myIsWallpaperInstalled != null && installed == myIsWallpaperInstalled) {
			return;
		}
		myIsWallpaperInstalled = installed;
		onWallpaperInstalledSwitch.dispatch(new Event(Event.CHANGE));
	}

	private boolean readWallpaperInstalled() {
		WallpaperManager manager;
		try {
			manager = WallpaperManager.getInstance(this);
		} catch (LinkageError e) {
			// a system without the wallpaper service's classes (Robolectric's SDK 35 shadow)
			return false;
		}
		WallpaperInfo info = manager == null ? null : manager.getWallpaperInfo();
		return info != null && getPackageName().equals(info.getPackageName()) && WALLPAPER_SERVICE.equals(info.getServiceName());
	}
}
