/*
 * Downloads location info for the device's current position while the app is in the foreground,
 * and retries failed downloads through an AutoRepeater. download() throws if a download or retry
 * is still pending. It drops a request that lies within 100 m of a fix downloaded less than ten
 * minutes ago, and otherwise registers a connectivity receiver and a settings listener and starts
 * a task. When the task finishes, success reports the info to the geo-location monitor, remembers
 * the fix and stops listening, and an error schedules a retry that calls startLoad again. Regained
 * connectivity or re-enabled settings restart the load, and cancel() and success both unregister
 * through stopListening.
 */
package yo.host.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import rs.lib.AutoRepeater;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

import yo.host.HostApp;
import yo.host.model.HostModel;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

public class ForegroundLocationDownloader extends LocationInfoDownloader {
	/**
	 * Position being downloaded; set in download() and cleared by stopListening, so getLocation()
	 * returns null between downloads.
	 */
	private Location lastLocation;
	private LocationInfoDownloadTask currentTask;
	/**
	 * Last network state seen by onConnectivityChanged; it starts false, so the first connected
	 * broadcast counts as a change.
	 */
	private boolean connected;
	/**
	 * With lastLongitude and lastFixTime, the last successful fix; NaN until the first success,
	 * which disables the short-distance filter in download().
	 */
	private float lastLatitude;
	
	/**
	 * Run by taskQueue whenever a scheduled retry fires.
	 */
	private final Runnable retryRunnable = () -> retryDownload();
	
	private float lastLongitude;

	private long lastFixTime;

	private String lastLocationId;
	
	public ForegroundLocationDownloader(Context context) {
		this.active = true;
		this.currentTask = null;
		this.connected = false;
		this.lastLatitude = Float.NaN;
		this.lastLongitude = Float.NaN;
		lastFixTime = 0;
		this.context = context;

		// taskQueue owns retry timing only; every retry goes through retryRunnable to
		// startLoad(false) with the stored lastLocation.
		taskQueue = new AutoRepeater(retryRunnable);
		String name = "ForegroundLocationInfoDownloader";
		taskQueue.name = name;

	}

	public void dispose() {
		// cancel() must run while taskQueue still exists, because stopListening calls
		// taskQueue.reset(); after dispose the object cannot be used again.
		cancel();
		taskQueue.stop();
		taskQueue = null;
	}
	
	@Override
	public void download(Location request, boolean asap) {
		Logger.logDebug("ForegroundLocationInfoDownloader.download()");
		// The queue is reactivated and reset before the busy check, so a call made while
		// currentTask is still set throws instead of starting a second task.
		taskQueue.setActive(true);
		taskQueue.reset();

		if (isBusy()) {
			throw new IllegalStateException("ForegroundLocationInfoDownloader is pending");
		}
		
		long now = TimeUtils.currentTimeMs();
		// The filter applies only when a previous fix exists, is younger than 10*60*1000 = 600000
		// ms and the new coordinates are numbers; e.g. a request 40 m from a fix made 3 minutes
		// ago is logged as a non-fatal Crashlytics report and cancelled without a download.
		if (!(Float.isNaN(this.lastLatitude) || Float.isNaN(this.lastLongitude))) {
			if (now < (this.lastFixTime + 10 * 60 * 1000)) {
				if (!Double.isNaN(request.getLatitude()) && !Double.isNaN(request.getLongitude())) {
					double metersDistance = Utils.distanceMeters(this.lastLatitude, this.lastLongitude, request.getLatitude(), request.getLongitude());
					double distanceThresholdMeters = 100;
					if (metersDistance < distanceThresholdMeters) {
						Crashlytics.setString("gmt", TimeUtils.formatGmt(TimeUtils.currentTimeMs()));
						Crashlytics.setDouble("distanceMeters", metersDistance);
						Crashlytics.setString("myLastLocationId", lastLocationId);
						Crashlytics.setFloat("myLastLatitude", this.lastLatitude);
						Crashlytics.setFloat("myLastLongitude", this.lastLongitude);
						Crashlytics.setDouble("androidLocation.getLatitude()", request.getLatitude());
						Crashlytics.setDouble("androidLocation.getLongitude()", request.getLongitude());
						Crashlytics.logException(new IllegalStateException("ForegroundLocationInfoDownloader. The distance is too short after successfull location download" + ", download task cancelled"));
						// Nothing is registered yet on this path, so the stopListening inside
						// cancel() only resets the queue and clears lastLocation.
						this.cancel();
						return;
					}
				}
			}
		}
		
		// Set before registering so that stopListening knows it has to unregister the receiver and
		// the settings listener.
		receiverRegistered = true;
		lastLocation = request;
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(connectivityReceiver, filter);
		HostApp.getInstance().getSettings().onChange.add(this.settingsListener);
		startLoad(asap);
	}

	/**
	 * Ends one download cycle: drops queued retries, unregisters only what download() registered,
	 * and clears lastLocation.
	 */
	private void stopListening() {
		taskQueue.reset();
		if (receiverRegistered) {
			context.unregisterReceiver(connectivityReceiver);
			HostApp.getInstance().getSettings().onChange.remove(this.settingsListener);
		}
		receiverRegistered = false;
		lastLocation = null;
	}

	@Override
	public void cancel() {
		Logger.logDebug("ForegroundLocationInfoDownloader.cancel()");
		if (currentTask != null) {
			currentTask.cancel();
			currentTask = null;
		}

		stopListening();
	}

	private void startLoad(boolean asap) {
		// Any running task is cancelled before being replaced, so only one task at a time holds
		// downloadFinishListener. lastLocation must be non-null here, which holds only between
		// download() and stopListening.
		if (currentTask != null)
			currentTask.cancel();
		currentTask = createTask(lastLocation, asap);
		currentTask.onFinishSignal.add(downloadFinishListener);

		if (AbstractGeoLocationMonitor.debugLog) {
			String s = "ForegroundLocationInfoDownloader, start LocationInfo load for lat=" + lastLocation.getLatitude() + ", lon=" + lastLocation.getLongitude();
			Logger.logDebug(s);
		}

		currentTask.start();
	}

	@Override
	public boolean isBusy() {
		// Busy while a task runs or a retry is still pending, even when no task exists during the
		// wait.
		return currentTask != null || taskQueue.hasRetries();
	}

	@Override
	public Location getLocation() {
		return lastLocation;
	}
	
	private EventListener downloadFinishListener = new EventListener() {
		
		@Override
		public void onEvent(Object event) {
			onLocationInfoLoadFinish((Event)event);
		}

		public void onLocationInfoLoadFinish(Event e) {
			// currentTask is cleared first, so that while a retry waits isBusy relies on the queue
			// and onConnectivityChanged may start a load.
			LocationInfoDownloadTask task = currentTask;
			currentTask = null;

			task.onFinishSignal.remove(this);

			if (AbstractGeoLocationMonitor.debugLog) {
				String message = "onLocationInfoLoadFinish(), success=" + task.isSuccess() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled();
				Logger.logDebug(message);
				if (task.isCancelled()) {
					String stackTrace = Utils.currentStackTrace();
					Logger.logDebug("cancelled stack...\n" + stackTrace);
				}
			}

			// A cancelled task neither retries nor stops listening; cleanup is left to whoever
			// cancelled it.
			if (task.isCancelled()) {
				return;
			}

			if (task.getError() != null) {
				onTaskError(task);
				return;
			}

			onTaskSuccess(task);
		}
	};
	
	private LocationInfoDownloadTask createTask(Location location, boolean asap) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// The debug fixed coordinates replace the real ones, and both are narrowed to float for
		// the request.
		if (AbstractGeoLocationMonitor.useFixedCoordinates) {
			latitude = AbstractGeoLocationMonitor.fixedLatitude;
			longitude = AbstractGeoLocationMonitor.fixedLongitude;
		}
		
		HostModel model = HostApp.getInstance().getModel();
		LocationManager locationManager = model.getLocationManager();
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
		request.setCoordinates((float)latitude, (float)longitude);
		request.clientItem = "foregroundDownloader";


		LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, locationManager);
		// The asap flag of download() or startLoad becomes the task's manual flag.
		task.manual = asap;
		task.setName("LocationInfoDownloadTask from ForegroundLocationInfoDownloader");

		return task;
	}

	private void retryDownload() {
		startLoad(false);
	}
	
	private void onTaskSuccess(LocationInfoDownloadTask task) {
		taskQueue.reset();		
		AbstractGeoLocationMonitor alm = (AbstractGeoLocationMonitor) (HostApp.getInstance().getModel().getLocationManager().getGeoLocationMonitor());
		alm.locationInfoKnown(task.getRequest().getLatitude(), task.getRequest().getLongitude(), task.getInfo());
		// The fix stored is the request's coordinates, after the debug override and float cast,
		// not the raw Location, and download() compares against these.
		this.lastLatitude = task.getRequest().getLatitude();
		this.lastLongitude = task.getRequest().getLongitude();
		this.lastFixTime = TimeUtils.currentTimeMs();
		this.lastLocationId = task.getInfo().getId();
		stopListening();
	}

	private void onTaskError(LocationInfoDownloadTask task) {
		// Listeners stay registered after an error, so a connectivity change can start a load
		// before the scheduled retry.
		taskQueue.scheduleNextRetry();
	}


	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
				onConnectivityChanged(context);
		}
	};
	private boolean receiverRegistered;
	private AutoRepeater taskQueue;
	private Context context;
			
	private void onConnectivityChanged(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		boolean networkConnected = networkInfo != null && networkInfo.isConnected();

		// Only changes of state act; e.g. repeated "connected" broadcasts after the first do
		// nothing. The receiver exists only during a download cycle.
		if (this.connected == networkConnected)
			return;

		this.connected = networkConnected;

		if (AbstractGeoLocationMonitor.debugLog)
			Logger.logDebug("onConnectivityAction(), networkConnected=" + networkConnected);

		// Reconnecting with no task running, typically while a retry waits, loads at once with
		// asap true.
		if (networkConnected && currentTask == null) {
			startLoad(true);
		}
	}
	
	private void onSettingsChanged(Event e) {
		boolean disabled = HostApp.getInstance().getSettings().isDisabled();
		if (disabled) {
			pauseDownload();
		}
		else {
			resumeDownload();
		}
	}
	

	/**
	 * Acts only when active is false: it cancels the running task, whose finish listener then
	 * returns early, and halts the retry queue.
	 */
	private void pauseDownload() {
		if (!this.active) {
			if (this.currentTask != null) {
				this.currentTask.cancel();
			}
			this.taskQueue.setActive(false);
		}
	}

	private void resumeDownload() {
		this.taskQueue.setActive(true);
		// A pending retry is dropped in favour of an immediate load; with no pending retry,
		// resuming only reactivates the queue.
		if (this.taskQueue.hasRetries()) {
			this.taskQueue.reset();
			startLoad(true);
		}
	}

	/**
	 * Set true by the constructor; pauseDownload is its only reader here.
	 */
	public boolean active;
	private final EventListener settingsListener = (EventListener<Event>)(Event event) -> onSettingsChanged(event);
}
