/*
 * Implements the platform hooks on top of the Google Play services fused location provider.
 * Tracking starts by reading the last known location, then checks location settings and subscribes
 * to periodic updates. Each fix is stored in androidLocation and passed to doLocationChange, and
 * each pending request also gets onLocationUpdate. On Android M and later, a missing fine-location
 * permission is reported to requests as an error at start and after the last-location read, and
 * makes other steps return quietly. Async results are matched against the task or settings request
 * that started them, so answers from a stopped or replaced session are dropped.
 */
package yo.host.download;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.List;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtils;

import yo.lib.model.location.LocationManager;

public class GoogleFusedLocationMonitor extends AbstractGeoLocationMonitor {

    private FusedLocationProviderClient fusedClient;
    private Task<Location> lastLocationTask;
    private Task<Void> updatesTask;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    /**
     * True from a successful settings check until updates are removed; it guards
     * removeLocationUpdates.
     */
    private boolean updatesActive;
    private final SettingsClient settingsClient;

    public GoogleFusedLocationMonitor(LocationManager geoLocationManager, Context context) {
        super(geoLocationManager, context);

        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        settingsClient = LocationServices.getSettingsClient(context);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public Signal getLastGeoLocationChangeSignal() {
        return this.geoLocationChangeSignal;
    }

    @Override
    protected void startPlatformTracking() {
        // Clears the fix from an earlier session so that checks and downloads wait for a new one.
        this.androidLocation = null;
        // Runtime permission exists only from API 23, so older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            notifyPermissionDenied();
            return;
        }

        this.lastLocationTask = fusedClient.getLastLocation();
        this.lastLocationTask.addOnCompleteListener(lastLocationListener);
    }

    @Override
    protected void stopPlatformTracking() {
        if (updatesActive) {
            updatesActive = false;
            fusedClient.removeLocationUpdates(locationCallback);
        }
        // Nulling the task and the settings request makes any callback still in flight fail its
        // identity check and do nothing.
        this.locationRequest = null;
        this.settingsRequest = null;
        this.lastLocationTask = null;
    }

    private OnCompleteListener<Location> lastLocationListener = new OnCompleteListener<Location>() {
        @Override
        public void onComplete(Task<Location> task) {
            // A task left over from an earlier tracking session is ignored.
            if (task != lastLocationTask) return;
            lastLocationTask = null;
            if (disposed) return;
            
            // A failed or null result leaves androidLocation null; updates are still requested
            // below.
            if (task.isSuccessful()) {
                Location location = task.getResult();
                if (location != null) {
                    setLocation(location);
                }
            }
            if (debugLog) {
                String locationLog = androidLocation == null ? "null" :
                        androidLocation.getLatitude() + ", " + androidLocation.getLongitude() +
                        ", accuracy=" + androidLocation.getAccuracy();
                Logger.logDebug("GoogleFusedLocationMonitor.onLastLocationReceived(), location: " + locationLog);
            }
            // Permission is checked again because it may have been revoked while the task ran.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                notifyPermissionDenied();
            } else {
                startLocationUpdates();
            }
        }
    };

    private void setLocation(Location location) {
        this.androidLocation = location;
        doLocationChange(this.androidLocation);
    }

    private void notifyPermissionDenied() {
        AppException error = new AppException("error", "Permission denied");
        for (int i = 0; i < this.requests.size(); i++) {
            this.requests.get(i).onLocationInfoResult(null, null, error);
        }
    }

    @Override
    protected void requestLocationUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Removing and re-adding the subscription lets a new request with current parameters take
        // effect.
        if (this.updatesActive) stopLocationUpdates();

        startLocationUpdates();
    }

    /**
     * Attached to each update subscription; it only logs.
     */
    private OnFailureListener failureListener = exception -> onUpdateFailure(exception);

    private void stopLocationUpdates() {
        fusedClient.removeLocationUpdates(locationCallback);
        this.updatesActive = false;
    }

    private void startLocationUpdates() {
        this.locationRequest = createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        this.settingsRequest = builder.build();
        // Cleared here and set again only if this check fails with resolution required.
        resolvableApiException = null;

        // The captured request lets the callbacks ignore a result once stop or a newer start has
        // replaced settingsRequest.
        GoogleFusedLocationMonitor monitor = this;
        LocationSettingsRequest request = this.settingsRequest;

        settingsClient.checkLocationSettings(this.settingsRequest)
                .addOnSuccessListener(response -> {
                    if (monitor.settingsRequest == request) monitor.onLocationSettingsResult(response);
                })
                .addOnFailureListener(exception -> {
                    if (monitor.settingsRequest == request) monitor.onSettingsError(exception);
                });
    }

    private void onLocationSettingsResult(LocationSettingsResponse response) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Crashlytics.log("No permission given for location update, skipped");
            return;
        }

        // Set before subscribing, so stopPlatformTracking removes the callback even if the
        // subscription later fails.
        this.updatesActive = true;
        this.updatesTask = fusedClient.requestLocationUpdates(locationRequest, locationCallback, null);
        this.updatesTask.addOnFailureListener(this.failureListener);
    }

    private void onSettingsError(Exception exception) {
        // Kept so that the settings problem can be resolved later
        if (((ApiException) exception).getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED && exception instanceof ResolvableApiException) {
            resolvableApiException = (ResolvableApiException) exception;
            onResolvableException(resolvableApiException);
        }
    }

    /**
     * Hook for subclasses to act on a resolvable settings problem; it does nothing by default.
     */
    protected void onResolvableException(ResolvableApiException exception) {
    }

    /**
     * Failures are logged as analytics events, with no retry, and updatesActive stays unchanged.
     */
    private static void onUpdateFailure(Exception exception) {
        if (exception instanceof ApiException) {
           Logger.logAnalyticsEvent("onFailureLocationUpdates, ApiException", ((ApiException)exception).getStatusMessage());
        } else {
            Logger.logAnalyticsEvent("onFailureLocationUpdates", exception.getMessage());
        }
    }

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locations = locationResult.getLocations();
            if (debugLog) Logger.logDebug("Locations fix available, size=" + locations.size());

            int n = locations.size();
            for (int i = 0; i < n; i++) {
                Location loc = locations.get(i);
                if (debugLog)
                    Logger.logDebug("location, " + loc.getLatitude() + ", " + loc.getLongitude() + ", accuracy=" + loc.getAccuracy() +
                            ", provider=" + loc.getProvider() + ", time=" + TimeUtils.formatTime(loc.getTime()));
            }
            // Only the newest fix in the batch is used; the earlier ones are only logged.
            Location bestLocation = locationResult.getLastLocation();
            if (debugLog) {
                Logger.logDebug("GeoLocationManager.onLocationChanged()");
                String locationLog = bestLocation == null ? "null" :
                        bestLocation.getLatitude() + ", " + bestLocation.getLongitude() + ", accuracy=" + bestLocation.getAccuracy();
                Logger.logDebug("bestLocation: " + locationLog + ", time=" + new Date(bestLocation.getTime()));
            }
            if (bestLocation == null) return;
            // setLocation runs the distance check before the requests get onLocationUpdate.
            setLocation(bestLocation);

            for (int i = 0; i < requests.size(); i++) {
                requests.get(i).onLocationUpdate(bestLocation);
            }
        }

    };

    /**
     * With no pending requests (and quietLogs off), updates are every 300000 ms (5 min), at most
     * every 120000 ms and after at least 1000 m, with balanced power. Otherwise all limits are 0
     * with high accuracy, so a waiting request gets fixes as fast as possible.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();

        long minTime = 0;
        float minDistanceMeters = 0;
        long fastestTime = 0;
        int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;

        if (this.requests.size() == 0 && !quietLogs) {
            minTime = 5 * 60 * 1000;
            minDistanceMeters = 1000;
            fastestTime = 2 * 60 * 1000;
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        if (this.requests.size() == 0 && !quietLogs) {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }

        locationRequest.setPriority(priority);

        if (debugLog) {
            Logger.logDebug("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + minTime + ", minDistanceMeters=" + minDistanceMeters + ", priority=" + priority);
        }

        locationRequest.setInterval(minTime);
        locationRequest.setFastestInterval(fastestTime);
        locationRequest.setSmallestDisplacement(minDistanceMeters);

        return locationRequest;
    }

}
