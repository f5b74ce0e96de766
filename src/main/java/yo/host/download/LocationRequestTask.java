/*
 * One-shot task that resolves current location info through a monitor. On start it either
 * completes at once from the monitor's last info or registers with the monitor, which keeps
 * tracking alive, and it arms a timeout timer. The first info result, an error or the timeout
 * finishes it, and finishing stops the timer and unregisters it.
 */
package yo.host.download;

import android.location.Location;
import android.os.Handler;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationInfo;

public class LocationRequestTask extends Task {
    public LocationInfo locationInfo;
    private AbstractGeoLocationMonitor monitor;
    private Timer timeoutTask;
    private boolean resultFromCache;
    private EventListener timeoutListener = (EventListener<Event>) e -> onTimeout(e);
    /**
     * Default of 10000 ms (10 s); read when the request starts.
     */
    public long timeoutMillis = 10000L;

    private boolean delayedStart;

    public boolean useLastKnownLocation = false;

    public LocationRequestTask(AbstractGeoLocationMonitor monitor) {
        this.monitor = monitor;
        setName("GeoLocationRequestTask()");
    }

    @Override
    protected void doStart() {
        // Must start on the dispatcher thread.
        RsSystemContext.getInstance().dispatcher.checkThread();
        
        if (AbstractGeoLocationMonitor.debugLog) Logger.logDebug("LocationRequestTask.doStart()");
        if (this.delayedStart) {
            new Handler().postDelayed(() -> { retryStart(); }, 5000);
        } else {
            startRequest();
        }
    }

    private void retryStart() {
        startRequest();
    }

    private void startRequest() {
        // Cached info is used only when the flag is set and the monitor already holds info; it
        // finishes without a timer or registration.
        if (this.useLastKnownLocation && this.monitor.getLastLocationInfo() != null) {
            this.locationInfo = this.monitor.getLastLocationInfo();
            this.resultFromCache = true;
            done();
            return;
        }
        
        this.timeoutTask = new Timer(timeoutMillis, 1);
        this.timeoutTask.tickEvent.add(this.timeoutListener);
        this.timeoutTask.start();

        this.monitor.addRequest(this);
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        // A cached result never registered, so there is nothing to undo.
        if (this.resultFromCache) return;
        
        if (this.timeoutTask != null) {
            Timer timeoutTask = this.timeoutTask;
            timeoutTask.tickEvent.remove(this.timeoutListener);
            timeoutTask.stop();
            this.timeoutTask = null;
        }

        // Unregistering lets the monitor stop tracking once no requests or watch counts remain.
        this.monitor.removeRequest(this);
    }

    private void onTimeout(Event e) {
        if (AbstractGeoLocationMonitor.debugLog) Logger.logDebug("GeoLocationMonitor.onTimeOut()");
        errorFinish(new AppException("Error", "timeout"));
    }

    public void onLocationUpdate(Location location) {
        if (AbstractGeoLocationMonitor.debugLog) {
            Logger.logDebug("LocationRequestTask.onLocationUpdate()");
            String locationLog = location == null ? "null" :
                    location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy();
            Logger.logDebug("location: " + locationLog);
        }
    }

    /**
     * An error finishes the task with that error; otherwise the info, which may be null from a
     * cache lookup, is stored and the task completes.
     */
    public void onLocationInfoResult(Location location, LocationInfo locationInfo, AppException error) {
        if (error != null) {
            errorFinish(error);
            return;
        }
        this.locationInfo = locationInfo;
        done();
    }

}
