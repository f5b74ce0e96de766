/*
 * Keeps one platform location feed running while anyone needs it and turns raw fixes into
 * location-info downloads. Callers either hold a count through requestWatching/releaseWatching or
 * register LocationRequestTask objects. updateWatching turns these into starting or stopping
 * tracking, which subclasses carry out through startPlatformTracking, stopPlatformTracking and
 * requestLocationUpdates. Subclasses report fixes to doLocationChange, which starts a download
 * only when the fix is more than 1000 m from the stored geo location, or from the coordinates a
 * running download already covers. When info arrives, locationInfoKnown stores it in the geo
 * location, records the id in a capped visited list, fires geoLocationChangeSignal and answers
 * every pending request.
 */
package yo.host.download;

import android.content.Context;
import android.location.Location;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.ResolvableApiException;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.android.device.DeviceInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.Utils;

import yo.host.HostApp;
import yo.host.HostSettings;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.IGeoLocationMonitor;

public abstract class AbstractGeoLocationMonitor implements IGeoLocationMonitor {

    public static boolean debugLog;
    public static boolean quietLogs;
    /**
     * Process-wide switches shared by every monitor; when useFixedCoordinates is set, the distance
     * check compares against fixedLatitude and fixedLongitude instead of the reported fix.
     */
    public static boolean useFixedCoordinates;
    public static double fixedLatitude;
    public static double fixedLongitude;
    /**
     * Set by dispose; subclass callbacks check it so results that arrive late are dropped.
     */
    protected boolean disposed;

    public interface Listener {

    }

    protected Context context;
    protected Listener listener;
    public Signal geoLocationChangeSignal = new Signal();
    private boolean watching = false;
    private boolean tracking = false;
    /**
     * Latest platform fix, written by subclasses; the background check returns early while it is
     * null, and igniteLocationInfoTask throws if it is null.
     */
    protected Location androidLocation;
    /**
     * Set by subclasses when location settings need user action; read and cleared through the
     * accessors at the end of the class.
     */
    protected ResolvableApiException resolvableApiException;
    protected LocationManager locationManager;
    protected LocationInfo lastLocationInfo = null;
    /**
     * Tasks waiting for a result; while any is present, watching stays on, and each one is
     * answered from doLocationChange, locationInfoKnown or subclass error paths.
     */
    protected ArrayList<LocationRequestTask> requests = new ArrayList<LocationRequestTask>();
    /**
     * Number of requestWatching calls not yet matched by releaseWatching.
     */
    protected int monitoringRequestCount = 0;

    /**
     * Location ids in order of use, newest last, capped at 50 and seeded with the stored geo
     * location id.
     */
    private ArrayList<String> visitedLocationIds = new ArrayList();
    private boolean pendingFlag = false;
    private LocationInfoDownloadTask locationInfoDownloadTask = null;
    /**
     * Downloader used by the most recent download, either infoDownloader or
     * backgroundInfoDownloader; compared with the newly chosen one to skip or cancel work.
     */
    private LocationInfoDownloader myLocationInfoDownloader;
    private int pendingIndex = 0;
    private ForegroundLocationDownloader infoDownloader;
    private BackgroundLocationInfoDownloader backgroundInfoDownloader;

    public AbstractGeoLocationMonitor(LocationManager geoLocationManager, Context context) {
        this.locationManager = geoLocationManager;
        this.context = context;
        String locationId = geoLocationManager.getGeoLocationInfo().getLocationId();
        if (locationId != null) {
            visitedLocationIds.add(locationId);
        }
        this.infoDownloader = new ForegroundLocationDownloader(this.context);

        if (DeviceInfo.supportsBackgroundDownload) {
            this.backgroundInfoDownloader = new BackgroundLocationInfoDownloader();
        }
    }

    @Override
    public void dispose() {
        disposed = true;
        this.infoDownloader.dispose();
        // The background downloader exists only on devices that support background download; its
        // only hold is its scheduled job.
        if (this.backgroundInfoDownloader != null) this.backgroundInfoDownloader.cancel();
    }

    /**
     * Registered only while tracking. On each background-state change it repeats the distance
     * check against the last fix and, if needed, starts a download, passing true for
     * isAppBackground whichever way the state changed.
     */
    private EventListener backgroundStateListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onBackgroundStateChange((Event) event);
        }

        public void onBackgroundStateChange(Event e) {
            Logger.logDebug("GoogleGeoLocationMonitor.onBackgroundStateChange()");
            if (androidLocation == null) {
                return;
            }
            GeoLocationInfo lastGeoInfo = locationManager.getGeoLocationInfo();
            double lastKnownLatitude = lastGeoInfo.getLatitude();
            double lastKnownLongitude = lastGeoInfo.getLongitude();
            boolean needDownload = needDownloadLocationInfo(lastKnownLatitude, lastKnownLongitude, androidLocation);
            if (needDownload) {
                igniteLocationInfoTask(true);
            }
        }

    };


    private void updateWatching() {
        // Watching is wanted while either a watch count or a pending request exists; for example,
        // a count of 0 with one request still gives true.
        boolean b = monitoringRequestCount != 0 || requests.size() != 0;
        if (debugLog) Logger.logDebug("GoogleGeoLocationMonitor.updateWatching(), b=" + b);
        if (this.watching == b) {
            // Already watching: a change in requests still re-requests platform updates, because
            // the subclass builds its request parameters from requests.size().
            if (b && tracking) updateGeoTracking();
            return;
        }
        this.watching = b;
        if (!this.watching) {
            stopWatching();
        } else {
            startWatching();
        }
    }

    private void startWatching() {
        startTracking();
    }

    private void stopWatching() {
        if (debugLog) Logger.logDebug("GeoLocationManager.stopWatching()");
        if (tracking) stopTracking();
    }

    private void startTracking() {
        // Reports a repeated start but carries on, so tracking is set and the listener is added
        // again.
        if (tracking) {
            Logger.failWithStack("GoogleGeoLocationMonitor.startTracking(), is already tracking");
        }
        tracking = true;
        // Listener is added before the platform start so that background switches are seen from
        // the first fix on.
        HostApp.geti().getLifecycleMonitor().onBackgroundChange.add(backgroundStateListener);
        startPlatformTracking();
    }

    private void stopTracking() {
        if (!tracking) {
            Logger.failWithStack("GoogleGeoLocationMonitor.stopTracking(), tracking is already stopped");
        }
        tracking = false;
        HostApp.geti().getLifecycleMonitor().onBackgroundChange.remove(backgroundStateListener);
        stopPlatformTracking();
    }

    protected abstract void startPlatformTracking();

    protected abstract void stopPlatformTracking();

    private void updateGeoTracking() {
        if (!this.tracking) {
            Crashlytics.logException(new Exception("GoogleGeoLocationMonitor.updateGeoTracking(), tracking is not enabled, skipped"));
            return;
        }
        requestLocationUpdates();
    }

    protected abstract void requestLocationUpdates();


    public void addRequest(LocationRequestTask task) {
        requests.add(task);
        updateWatching();
    }

    public void removeRequest(LocationRequestTask task) {
        requests.remove(task);
        updateWatching();
    }

    @Override
    public void requestWatching() {
        monitoringRequestCount++;
        updateWatching();
    }

    @Override
    public void releaseWatching() {
        // An unmatched release is reported and ignored, so the count never goes negative.
        if (monitoringRequestCount == 0) {
            Logger.failWithStack("myMonitoringRequestCount is 0");
            return;
        }
        monitoringRequestCount--;
        updateWatching();
    }

    protected void doLocationChange(Location location) {
        if (debugLog)
            Logger.logDebug("GeoLocationMonitor.doLocationChange(), lat=" + location.getLatitude() + ", lon=" + location.getLongitude());

        GeoLocationInfo lastGeoInfo = locationManager.getGeoLocationInfo();
        double lastKnownLatitude = lastGeoInfo.getLatitude();
        double lastKnownLongitude = lastGeoInfo.getLongitude();
        boolean needDownload = needDownloadLocationInfo(lastKnownLatitude, lastKnownLongitude, location);

        if (debugLog)
            Logger.logDebug("lastGeoInfo.needDownload=" + needDownload + ", lastGeoInfo.getLatitude()=" + lastKnownLatitude + ", lastGeoInfo.getLongitude()=" + lastKnownLongitude);

        // True while a download started earlier is still in flight.
        boolean canUsePending = this.myLocationInfoDownloader != null && this.myLocationInfoDownloader.isRunning();
        // The new fix is within 1000 m of the stored location, so the running download is
        // cancelled and the requests are not answered on this call.
        if (canUsePending && !needDownload) {
            this.myLocationInfoDownloader.cancel();
            return;
        }

        // Compares with the running download's coordinates, so a fix close to those does not
        // restart it; requests then wait for locationInfoKnown.
        if (canUsePending) {
            Location pendingLocation = this.myLocationInfoDownloader.getLocation();
            needDownload = needDownloadLocationInfo(pendingLocation.getLatitude(), pendingLocation.getLongitude(), location);
            if (debugLog)
                Logger.logDebug("pending.needDownload=" + needDownload + ", pendingLocation.getLatitude()=" + pendingLocation.getLatitude() + ", pendingLocation.getLongitude()=" + pendingLocation.getLongitude());
        }

        if (needDownload) {
            igniteLocationInfoTask(false);
        } else {
            // With no download running, requests are answered at once with the cached info for the
            // stored location id.
            if (!canUsePending) {
                for (int i = 0; i < requests.size(); i++) {
                    requests.get(i).onLocationInfoResult(location, LocationInfoCollection.geti().get(lastGeoInfo.getLocationId()), null);
                }
            }
        }
    }

    /**
     * Returns true when the known coordinates are NaN (nothing stored yet); otherwise true only
     * when the distance exceeds 1000 m. For example, 1500 m gives true, while exactly 1000 m gives
     * false.
     */
    private boolean needDownloadLocationInfo(double knownLatitude, double knownLongitude, Location el) {
        boolean result = false;

        double lat = el.getLatitude();
        double lon = el.getLongitude();
        if (useFixedCoordinates) {
            lat = fixedLatitude;
            lon = fixedLongitude;
        }
        if (!Double.isNaN(knownLatitude) && !Double.isNaN(knownLongitude)) {
            double distance = Utils.distanceMeters(knownLatitude, knownLongitude, lat, lon);
            result = distance > 1000.0;
            if (debugLog && !quietLogs) {
                Logger.logDebug("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=" + result + "\ndistance between location and last lastGeoLocation is " + distance + " meters");
            }
        } else {
            result = true;
        }
        return result;
    }

    public void locationInfoKnown(double latitude, double longitude, LocationInfo locationInfo) {
        String id = locationInfo.getId();
        Logger.logDebug("GeoLocationMonitor.locationInfoKnown(), add visited location=" + id);
        // Moving an existing id to the end keeps the list in order of use without duplicates:
        // [a,b,c] with id a becomes [b,c,a]. A 51st entry drops the oldest one at index 0.
        int i = visitedLocationIds.indexOf(id);
        if (i != -1) {
            visitedLocationIds.remove(i);
        }
        visitedLocationIds.add(id);
        if (visitedLocationIds.size() > 50) {
            visitedLocationIds.remove(0);
        }
        lastLocationInfo = locationInfo;
        if (debugLog)
            Logger.logDebug("id=" + id + ", name=" + lastLocationInfo.formatTitleWithSubtitle());

        // The id must already be in LocationInfoCollection; otherwise this throws before the geo
        // location is changed.
        LocationInfo defaultLocationInfo = LocationInfoCollection.geti().get(id);
        if (defaultLocationInfo == null) {
            throw new RuntimeException("LocationInfo is null for locationId=" + id);
        }
        GeoLocationInfo lastGeoInfo = locationManager.getGeoLocationInfo();
        lastGeoInfo.setCoordinates(latitude, longitude);
        lastGeoInfo.setLocationId(id);
        // Coordinates and id are set first and applied together, and only then is the change
        // signal dispatched.
        lastGeoInfo.apply();
        geoLocationChangeSignal.dispatch((Object) null);

        for (int i1 = 0; i1 < requests.size(); i1++) {
            // Requests receive the last platform fix, not the latitude and longitude passed in.
            requests.get(i1).onLocationInfoResult(androidLocation, locationInfo, null);
        }
    }

    private void igniteLocationInfoTask(boolean isAppBackground) {
        HostApp app = HostApp.geti();
        boolean isBackground = app.getLifecycleMonitor().isBackground();
        if (debugLog) Logger.logDebug("GoogleGeoLocationMonitor.igniteLocationInfoTask(), app.background=" + isBackground);

        if (this.androidLocation == null) {
            throw new IllegalStateException("igniteLocationInfoLoad(), myAndroidLocation is null, skipped");
        }

        // Cleared so that tasks using useLastKnownLocation do not take the previous info while a
        // new download runs.
        lastLocationInfo = null;
        HostSettings settings = app.getSettings();
        this.infoDownloader.active = settings.isForegroundDownloaderActive();
        // The background downloader is used only when the app is in the background, the foreground
        // downloader setting is off and the device has a background downloader.
        LocationInfoDownloader downloader = isBackground && !settings.isForegroundDownloaderActive() && this.backgroundInfoDownloader != null ? this.backgroundInfoDownloader : this.infoDownloader;

        Logger.logDebug("GoogleGeoLocationMonitor.downloadLocationInfo(), background=" + isBackground +
                ", infoDownloader=" + (downloader == this.infoDownloader ? "foreground" : "background") +
                ", myLocationInfoDownloader=" + (this.myLocationInfoDownloader == this.infoDownloader ? "foreground" : "background")
        );

        // The download is skipped when the same downloader is already running for exactly equal
        // coordinates.
        boolean isPendingSameLocation = this.myLocationInfoDownloader == downloader && downloader.isRunning() && isSameLocation(downloader.getLocation(), androidLocation);
        if (isPendingSameLocation) {
            Logger.logDebug(
                    "New location-info download skipped, because info download is in progress for the same coordinates," + (this.androidLocation != null ? "myAndroidLocation lat=" + this.androidLocation.getLatitude() + ", lon=" + this.androidLocation.getLongitude() : "myAndroidLocation is null"));
            return;
        }

        // Cancelling both the previous downloader and the chosen one keeps at most one download in
        // flight.
        if (this.myLocationInfoDownloader != null && this.myLocationInfoDownloader.isRunning()) {
            if (debugLog) Logger.logDebug("GoogleGeoLocationMonitor, before myLocationInfoDownloader.cancel()");

            this.myLocationInfoDownloader.cancel();
        }
        if (downloader.isRunning()) {
            if (debugLog) Logger.logDebug("GoogleGeoLocationMonitor, before infoDownloader.cancel()");
            downloader.cancel();
        }

        this.myLocationInfoDownloader = downloader;
        this.myLocationInfoDownloader.download(this.androidLocation, isAppBackground);
    }

    /**
     * Compares latitude and longitude exactly; two nulls count as the same, and one null does not.
     */
    private static boolean isSameLocation(Location l1, Location l2) {
        return l1 != null && l2 != null ?
                l1.getLatitude() == l2.getLatitude() && l1.getLongitude() == l2.getLongitude() :
                (l1 == null && l2 == null);
    }

    @Override
    public ArrayList<String> getVisitedLocationIds() {
        // Returns the live list, so callers see later changes.
        return visitedLocationIds;
    }

    public LocationInfo getLastLocationInfo() {
        return lastLocationInfo;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void clearResolvableApiException() {
        this.resolvableApiException = null;
    }

    public ResolvableApiException getResolvableApiException() {
        return this.resolvableApiException;
    }

}
