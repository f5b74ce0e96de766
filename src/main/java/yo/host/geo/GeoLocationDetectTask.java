package yo.host.geo;

import android.os.Bundle;

import rs.lib.AppException;
import rs.lib.RsSystemContext;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.event.Event;
import yo.host.download.LocationRequestTask;
import yo.lib.model.location.LocationInfo;

/**
 * Finds the location info of the device's position through the geo-location monitor, within
 * timeoutMs. Fails at once when Play services are not there; the caller then falls back to the
 * location by IP. Except for the first detection, a fix the monitor already resolved is taken.
 */
public class GeoLocationDetectTask extends Task {
	public boolean firstDetection = false;
	public long timeoutMs = 10000L;
	public LocationInfo info;

	private final GeoLocationMonitor myMonitor;
	private LocationRequestTask myRequestTask;
	private final EventListener<Event> myRequestListener = e -> onRequestFinish();

	public GeoLocationDetectTask(GeoLocationMonitor monitor) {
		myMonitor = monitor;
		setName("GeoLocationDetectTask");
	}

	@Override
	protected void doStart() {
		if (!myMonitor.isAvailable()) {
			logEvent("geo_location_not_found");
			errorFinish(new AppException("Error", "geo-location is not available"));
			return;
		}
		myRequestTask = new LocationRequestTask(myMonitor);
		myRequestTask.timeoutMillis = timeoutMs;
		myRequestTask.useLastKnownLocation = !firstDetection;
		myRequestTask.onFinishSignal.add(myRequestListener);
		myRequestTask.start();
	}

	@Override
	protected void doCancel() {
		if (myRequestTask != null) {
			LocationRequestTask task = myRequestTask;
			myRequestTask = null;
			task.onFinishSignal.remove(myRequestListener);
			task.cancel();
		}
	}

	private void onRequestFinish() {
		LocationRequestTask task = myRequestTask;
		myRequestTask = null;
		task.onFinishSignal.remove(myRequestListener);
		if (task.isCancelled()) {
			return;
		}
		info = task.locationInfo;
		if (task.getError() != null || info == null) {
			logEvent("geo_location_not_found");
			errorFinish(task.getError() != null ? task.getError() : new AppException("Error", "location info not found"));
			return;
		}
		logEvent("geo_location_found");
		done();
	}

	private void logEvent(String name) {
		if (RsSystemContext.geti().analytics == null) {
			return;
		}
		Bundle params = new Bundle();
		params.putBoolean("first", firstDetection);
		RsSystemContext.geti().analytics.logEvent(name, params);
	}
}
