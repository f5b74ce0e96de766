/*
 * Counts weather downloads whose URL carries citem=rainWarning, kept apart for "current" and
 * "forecast" requests. It reports when a kind is requested more than once in one local day in the
 * given location's time zone. setLocation supplies the zone and startMonitoring subscribes to the
 * DownloadMonitor signal. Events before a location is set are dropped.
 */
package yo.notification;

import com.crashlytics.android.Crashlytics;

import rs.lib.Logger;
import rs.lib.download.DownloadMonitor;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtils;
import rs.lib.util.UrlUtils;

import yo.lib.model.location.Location;

public final class RainNotificationWeatherRequestMonitor {
    private Location location;
    /**
     * Requests of each kind on the current local day; reset to 1 on the first request of a new
     * day.
     */
    private int currentRequestCount;
    private int forecastRequestCount;
    /**
     * GMT times of the last request of each kind; 0 means none seen yet.
     */
    private long lastCurrentRequestGmt;
    private long lastForecastRequestGmt;

    public final static void dispatchDownloadEvent(RainNotificationWeatherRequestMonitor monitor, DownloadMonitor.DownloadEvent event) {
        monitor.onDownloadEvent(event);
    }

    /**
     * Subscribes only if both the monitor singleton and its signal exist; otherwise nothing is
     * recorded. Each call adds a further listener, so repeated calls would count every download
     * more than once.
     */
    public final void startMonitoring() {
        DownloadMonitor downloadMonitor;
        if ((downloadMonitor = DownloadMonitor.Companion.getInstance()) != null) {
            Signal<DownloadMonitor.DownloadEvent> signal;
            if ((signal = downloadMonitor.getOnEvent()) != null) {
                signal.add(new EventListener() {
                    @Override
                    public void onEvent(Object value) {
                        handleDownloadEvent((DownloadMonitor.DownloadEvent) value);
                    }

                    public void handleDownloadEvent(DownloadMonitor.DownloadEvent event) {
                        RainNotificationWeatherRequestMonitor.dispatchDownloadEvent(RainNotificationWeatherRequestMonitor.this, event);
                    }
                });
            }
        }
    }

    private final void onDownloadEvent(DownloadMonitor.DownloadEvent event) {
        String id;
        if (event == null) {
            return;
        }

        id = event.getUrl();
        if (!kotlin.jvm.internal.Intrinsics.areEqual("rainWarning", (Object) UrlUtils.getQueryParameter(id, "citem"))) {
            return;
        }
        Logger.logFormattedIfDebug("RainNotificationWeatherRequestMonitor", "onDownloadMonitorEvent: %s", id);
        Location location = this.location;
        if (location == null) {
            return;
        }

        float tz = location.getInfo().getTimeZone();
        long time = System.currentTimeMillis();
        long localTime = TimeUtils.gmtToLocal(time, tz);
        // Example: requests at 7:00 and 9:00 on one local day raise the count to 2 and trigger the
        // report; a request the next morning resets it to 1.
        if (kotlin.jvm.internal.Intrinsics.areEqual("current", (Object) UrlUtils.getQueryParameter(id, "request"))) {
            this.currentRequestCount++;
            long lastRequestGmt = this.lastCurrentRequestGmt;
            long lastRequestTime = lastRequestGmt == 0 ? 0 : TimeUtils.gmtToLocal(lastRequestGmt, tz);
            if (lastRequestTime > 0 && TimeUtils.getDay(lastRequestTime) == TimeUtils.getDay(localTime)) {
                Logger.logFormattedIfDebug(
                        "RainNotificationWeatherRequestMonitor",
                        "onDownloadMonitorEvent: More than one request for current weather per day, count=" + currentRequestCount
                );
                // Only builds without logging set the Crashlytics key and record an exception;
                // logging builds just log the count.
                if (!Logger.logEnabled) {
                    Crashlytics.setInt("currentRequestCount", this.currentRequestCount);
                    Logger.recordException(new IllegalStateException());
                }
            } else {
                this.currentRequestCount = 1;
            }

            // Updated on every request, so each comparison is against the immediately preceding
            // one.
            this.lastCurrentRequestGmt = time;
            return;
        }

        // Same rule as for current weather, with separate counters; other request values are
        // ignored.
        if (kotlin.jvm.internal.Intrinsics.areEqual("forecast", (Object) UrlUtils.getQueryParameter(id, "request"))) {
            this.forecastRequestCount++;
            long lastRequestGmt = this.lastForecastRequestGmt;
            long lastRequestTime = lastRequestGmt == 0 ? 0 : TimeUtils.gmtToLocal(lastRequestGmt, tz);
            if (lastRequestTime > 0 && TimeUtils.getDay(lastRequestTime) == TimeUtils.getDay(localTime)) {
                Logger.logFormattedIfDebug(
                        "RainNotificationWeatherRequestMonitor",
                        "onDownloadMonitorEvent: More than one request for forecast weather per day, count=" + forecastRequestCount
                );
                if (!Logger.logEnabled) {
                    Crashlytics.setInt("forecastRequestCount", this.forecastRequestCount);
                    Logger.recordException(new IllegalStateException());
                }
            } else {
                this.forecastRequestCount = 1;
            }

            this.lastForecastRequestGmt = time;
        }
    }

    public final void setLocation(Location location) {
        this.location = location;
    }

}
