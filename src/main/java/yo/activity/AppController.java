package yo.activity;

import android.Manifest;
import android.app.Activity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import rs.lib.AppException;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.thread.ThreadController;
import rs.lib.time.TimeUtils;

import yo.app.PermissionCallback;
import yo.app.view.AppView;
import yo.host.HostApp;
import yo.host.model.options.AppOptions;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.Options;

/**
 * The app run by MainFragment: it takes the launch input, runs the preload in the fragment's
 * layout, follows the fragment's life, counts the child screens open over it (blocking) and tells
 * the fragment when the splash can go, when the app is ready and when settings changed.
 */
public class AppController extends MainApp {
	public LandscapeInput input;
	public AppException preloadError;
	public Signal<Event> onHideSplash = new Signal<>();
	public Signal<Event> onReady = new Signal<>();
	public Signal<Event> onUpdateSettings = new Signal<>();
	public Signal<Event> onLocationChange = new Signal<>();

	private final MainFragment myMainFragment;

	private final EventListener<Object> myOnUiReady = e -> onHideSplash.dispatch(null);
	private final EventListener<Object> myOnLoad = e -> {
		preloadError = error;
		onReady.dispatch(null);
	};
	private final EventListener<Event> myOnOptionsChange = e -> onUpdateSettings.dispatch(e);
	private final EventListener<Event> myOnLocationChange = e -> onLocationChange.dispatch(e);

	public AppController(MainFragment fragment) {
		super(fragment.getActivity(), "android");
		myMainFragment = fragment;
		myFragment = fragment;
	}

	public void create() {
		if (input != null) {
			launchArguments.locationId = input.locationId;
			launchArguments.localDay = input.day;
			launchArguments.localTime = input.time;
			launchArguments.interstitialAllowed = input.startsAtHome;
		}
		onUiReady.add(myOnUiReady);
		onLoad.add(myOnLoad);
		Options.getRead().onChange.add(myOnOptionsChange);
		onCreate();
	}

	/**
	 * Starts the preload; the GL view goes into the given layout.
	 */
	public void attach(RelativeLayout layout) {
		preload(layout);
	}

	@Override
	public void dispose() {
		onUiReady.remove(myOnUiReady);
		onLoad.remove(myOnLoad);
		Options.getRead().onChange.remove(myOnOptionsChange);
		if (getModel() != null) {
			getModel().getLocation().onChange.remove(myOnLocationChange);
		}
		super.dispose();
	}

	@Override
	protected void onContentLoaded() {
		getModel().getLocation().onChange.add(myOnLocationChange);
	}

	public void start() {
		onStart();
	}

	/**
	 * Away from home, with no child screen over the app, leaving the foreground starts the
	 * reset-to-home timer (the app's start stops it).
	 */
	public void stop() {
		onStop();
		if (myMainFragment.isAppStarted() && !isNativeWindowOpen() && !getModel().getLocation().isHome()) {
			startResetToHomeTimer();
		}
	}

	/**
	 * The app goes to the background: the time is kept, so a launch long after it opens at home.
	 */
	public void onApplicationPause() {
		AppOptions.setLastPauseTime(TimeUtils.now());
	}

	public void onApplicationPauseFinish() {
		Options.getWrite().apply();
	}

	public void beginBlocking() {
		beforeNativeWindowOpen();
	}

	public void endBlocking() {
		afterNativeWindowClosed();
	}

	public void setBlockingCount(int count) {
		setNativeWindowCounter(count);
	}

	public AppView getAppView() {
		return getView();
	}

	public ThreadController getGlThreadController() {
		return getThreadController();
	}

	/**
	 * Runs on the GL thread. A place whose info is not stored yet (a link's) is downloaded first,
	 * as the launch does, then selected.
	 */
	public void selectLocation(String locationId, boolean update) {
		LocationManager manager = HostApp.geti().getModel().getLocationManager();
		if (locationId == null || LocationInfoCollection.geti().get(manager.resolveId(locationId)) != null) {
			atomicSelectLocation(locationId, update);
			return;
		}
		RsSystemContext.geti().mainThread.enqueue(() -> {
			ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
			request.clientItem = "app";
			LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, manager);
			task.onFinishSignal.addOnce(e -> {
				if (task.getError() == null && task.getInfo() != null && getThreadController() != null) {
					getThreadController().post(() -> atomicSelectLocation(task.getInfo().getId(), update));
				}
			});
			task.start();
			return null;
		});
	}

	public void refreshLocation(boolean update) {
		resolveCurrentLocationAndLandscape(update);
	}

	@Override
	public void requestLocationPermission(PermissionCallback callback) {
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, callback);
	}

	@Override
	public void requestPermissions(String[] permissions, PermissionCallback callback) {
		myMainFragment.askPermissions(permissions, callback);
	}

	/**
	 * Asks for the location permission; whoever needs it reads the grant state afterwards.
	 */
	@Override
	public void requestPermission(int requestCode) {
		requestLocationPermission(new PermissionCallback() {
			@Override
			public void onResult(int[] grantResults) {
			}
		});
	}

	/**
	 * The window's brightness: a value from 0 to 1, or 0 and less for the system's own.
	 */
	public class BrightnessController {
		public void setBrightness(float value) {
			Activity activity = myMainFragment.getActivity();
			if (activity == null) {
				return;
			}
			WindowManager.LayoutParams params = activity.getWindow().getAttributes();
			params.screenBrightness = value > 0 ? value : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			activity.getWindow().setAttributes(params);
		}
	}

	/**
	 * The dialogs open over the main screen.
	 */
	public class StageDialogs {
		public void dismissAll() {
			RsSystemContext.geti().mainThread.enqueue(() -> {
				if (myMainFragment.isAdded()) {
					for (Fragment fragment : myMainFragment.getChildFragmentManager().getFragments()) {
						if (fragment instanceof DialogFragment) {
							((DialogFragment) fragment).dismissAllowingStateLoss();
						}
					}
				}
				return null;
			});
		}
	}

	public BrightnessController getBrightnessController() {
		return new BrightnessController();
	}

	public StageDialogs getStageDialogs() {
		return new StageDialogs();
	}

	public LandscapeFeatureController getFeatureController() {
		return myMainFragment.getLandscapeFeatureController();
	}

	/**
	 * Shows the location that is selected now, after a screen that may have changed it.
	 */
	public void updateLocationUi() {
		refreshLocation(false);
	}

	/**
	 * The problem report: a mail with the app's state.
	 */
	public void reportIssue() {
		new ReportMailer(myMainFragment).sendReport();
	}
}
