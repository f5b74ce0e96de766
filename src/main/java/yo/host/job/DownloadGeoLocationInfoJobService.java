/*
 * A JobService that downloads location info in the background for coordinates passed in the job
 * extras. Once the download succeeds, it reports the result to the geo-location monitor and then
 * refreshes current and forecast weather for the home location, each only if its job exists. Work
 * waits for HostApp to be ready both before starting and before calling jobFinished. pendingJobs
 * maps each job id to its parameters and download task, so onStopJob can cancel the task and
 * finishJob reports a given id at most once.
 */
package yo.host.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;

import java.util.HashMap;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.host.HostApp;
import yo.host.download.AbstractGeoLocationMonitor;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;

public class DownloadGeoLocationInfoJobService extends JobService {

    /**
     * Entries are added when work starts and removed by finishJob or onStopJob.
     */
    private HashMap<Integer, JobItem> pendingJobs = new HashMap();

    public boolean onStartJob(final JobParameters parameters) {
        Logger.logDebug("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + parameters.getJobId());
        // Returning true tells the system the work goes on asynchronously; jobFinished is called
        // later from finishHostWork.
        HostApp.geti().runWhenReady(()->{return runStartJob(parameters);});
        return true;
    }

    private Unit runStartJob(JobParameters parameters) {
        startJobWork(parameters);
        return null;
    }

    public void startJobWork(JobParameters parameters) {

        double lat;
        double lon;
        final LocationInfoDownloadTask downloadTask;
        final int jobId = parameters.getJobId();
        PersistableBundle extras = parameters.getExtras();
        lat = extras.getDouble("latitude");
        lon = extras.getDouble("longitude");
        String clientItem = extras.getString("clientItem");
        String message;
        // Bundle.getDouble returns 0.0 for a missing key, so only a stored NaN reaches this
        // exception.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            message = "lat or lon is wrong, lat=" + lat + ", lon=" + lon;
            throw new RuntimeException(message);
        }
        // Fixed coordinates replace the ones from the job extras when the monitor is set to use
        // them.
        if (AbstractGeoLocationMonitor.useFixedCoordinates) {
            lat = AbstractGeoLocationMonitor.fixedLatitude;
            lon = AbstractGeoLocationMonitor.fixedLongitude;
        }
        JobItem item = new JobItem();
        item.parameters = parameters;
        // The item is registered before the task starts so onStopJob can find and cancel it.
        this.pendingJobs.put(jobId, item);
        final LocationManager manager = HostApp.geti().getModel().getLocationManager();

        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        // The coordinates are narrowed to float for the request.
        request.setCoordinates((float)lat, (float)lon);
        request.setBackground(true);
        request.clientItem = clientItem;
        // A missing clientItem is reported to Crashlytics, but the request still goes out with
        // null.
        if (clientItem == null) {
            Crashlytics.logException(new IllegalStateException("clientItem missing"));
        }

        downloadTask = item.downloadTask = new LocationInfoDownloadTask(request, manager);
        message = downloadTask.getName() + ", from DownloadGeoLocationInfoJobService";
        downloadTask.setName(message);
        downloadTask.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object e) {
                onDownloadFinished((Event)e);
            }
            public void onDownloadFinished(Event e) {
                Logger.logDebug("DownloadGeoLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + downloadTask.getRequest());
                if (downloadTask.getError() != null) {
                    Logger.logDebug("error=" + downloadTask.getError());
                }
                downloadTask.onFinishSignal.remove(this);
                // A cancelled download came from onStopJob, which already removed the item, so
                // jobFinished is not called.
                if (downloadTask.isCancelled()) {
                    return;
                }
                if (downloadTask.isSuccess()) {
                    LocationInfo info = downloadTask.getInfo();
                    ((AbstractGeoLocationMonitor)manager.getGeoLocationMonitor()).locationInfoKnown(downloadTask.getRequest().getLatitude(), downloadTask.getRequest().getLongitude(), info);
                    CompositeTask compositeTask = new CompositeTask();
                    compositeTask.setName("geojob.compositeTask.weather");
                    JobsController jobsController = HostApp.geti().getJobsController();
                    // Each weather kind is loaded only when the jobs controller has the matching
                    // job.
                    if (jobsController.hasCurrentJob()) {
                        compositeTask.add(DownloadGeoLocationInfoJobService.this.loadWeatherTask("current"));
                    }
                    if (jobsController.hasForecastJob()) {
                        compositeTask.add(DownloadGeoLocationInfoJobService.this.loadWeatherTask("forecast"));
                    }
                    // The job finishes when the weather composite does, and whether it is
                    // rescheduled depends on the download task's error, not on the weather tasks.
                    compositeTask.onFinishCallback = (TaskEvent event)->{ onCompositeFinished(downloadTask, jobId, event); };
                    compositeTask.start();
                } else {
                    // the location info failed: the job ends and asks for a retry
                    DownloadGeoLocationInfoJobService.this.finishJob(jobId, true);
                }
            }

            private void onCompositeFinished(LocationInfoDownloadTask downloadTask, int jobId, TaskEvent e) {
                boolean needsReschedule = downloadTask.getError() != null;
                DownloadGeoLocationInfoJobService.this.finishJob(jobId, needsReschedule);
            }
        });
        Logger.logDebug("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        downloadTask.start();
    }

    private CallbackTask loadWeatherTask(final String requestType) {
        // The task is started at once and marked done from the asynchronous callback below, so the
        // composite waits for the weather lookup.
        final CallbackTask result = new CallbackTask();
        result.start();
        LocationManager manager = HostApp.geti().getModel().getLocationManager();
        final String homeId = Location.ID_HOME;
        // The best cached weather entity for the request type decides whether a network load is
        // needed at all.
        manager.findBestTransientWeatherEntity(false, requestType, new WeatherCacheEntity.Callback() {
            public void run(WeatherCacheEntity entity) {
                if (Logger.verboseLogging) {
                    String value = "DownloadGeoLocationJobService, findUpdatedWeather, callback()"
                            + ", request=" + requestType
                            + ", entity: " + (entity != null ? ("updated=" + entity.isUpdated() + ", location=" + entity.getLocationId()) : "null");
                    Logger.logDebug(value);
                    Logger.logDebug("request=" + requestType + ", good weather entity not found, instantly update weather");
                }
                // An updated cached entity ends the lookup with no load.
                if (entity != null && entity.isUpdated()) {
                    result.done();
                    return;
                }
                WeatherRequest weatherRequest = HostApp.geti().getModel().getLocationManager().createWeatherRequest(homeId, requestType);
                weatherRequest.background = true;
                weatherRequest.clientItem = "geoJob_s";
                // A load already in progress for the same home, type and provider ends the lookup
                // rather than starting a duplicate.
                if (WeatherManager.geti().isLoading(homeId, requestType, weatherRequest.getProviderId())) {
                    result.done();
                    return;
                }
                WeatherLoadTask weatherLoadTask = new WeatherLoadTask(weatherRequest);
                String message = weatherLoadTask.getName() + ", from DownloadGeoLocationInfoJobService";
                weatherLoadTask.setName(message);
                weatherLoadTask.onFinishSignal.add(new EventListener() {
                    @Override
                    public void onEvent(Object e) {
                        onWeatherFinished((Event)e);
                    }
                    public void onWeatherFinished(Event e) {
                        WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)e).getTask();
                        Logger.logDebug("DownloadGeoLocationInfoJobService.onWeatherTaskFinish(), request=" + task.getRequest());
                        // A weather error is only logged; the task is marked done either way.
                        if (task.getError() != null) {
                            Logger.logDebug("error=" + task.getError());
                        }
                        task.onFinishSignal.remove(this);
                        result.done();
                    }
                });
                weatherLoadTask.start();
            }
        });
        return result;
    }

    /**
     * Returning false tells the system not to reschedule the stopped job.
     */
    public boolean onStopJob(JobParameters parameters) {
        Logger.logDebug("DownloadGeoLocationInfoJobService.onStopJob(), jobId=" + parameters.getJobId());
        int jobId = parameters.getJobId();
        JobItem item = this.pendingJobs.remove(Integer.valueOf(jobId));
        if (item != null && item.downloadTask != null) {
            item.downloadTask.cancel();
        }
        return false;
    }

    private void finishJob(final int jobId, final boolean needsReschedule) {
        // Removing the item means a second finish for the same id is only logged as an analytics
        // event.
        final JobItem item = this.pendingJobs.remove(jobId);

        if (item == null) {
            Logger.logAnalyticsEvent("DownloadGeoLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }
        Logger.logDebug("DownloadGeoLocationInfoJobService, Waiting for Host to finish work");
        // jobFinished waits until the host is ready.
        HostApp.geti().runWhenReady(()->{ return finishHostWork(needsReschedule, item); });
    }

    private Unit finishHostWork(boolean needsReschedule, JobItem item) {
        Logger.logDebug("DownloadGeoLocationInfoJobService, Host.onWorkFinished(), needsReschedule=" + needsReschedule);
        jobFinished(item.parameters, needsReschedule);
        return null;
    }

    /**
     * Pairs a job's parameters, used for jobFinished, with its download task, used by onStopJob to
     * cancel it.
     */
    private static class JobItem {
        public LocationInfoDownloadTask downloadTask;
        public JobParameters parameters;
    }
}
