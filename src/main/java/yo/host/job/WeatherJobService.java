/*
 * Runs the periodic weather jobs that JobsController schedules. Each start is posted to the host
 * app, the job extras are checked, and weather is loaded only when the cached entry for that
 * location and request is not already updated. Bad or missing extras end the job and ask
 * JobsController for a full reschedule. A started load is tracked in pendingJobs by job id, so
 * onStopJob() can cancel it and the finish listener can call jobFinished() with the load's error
 * state as the retry flag.
 */
package yo.host.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import java.util.HashMap;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;
import rs.lib.util.Utils;

import yo.host.HostApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;

/**
 * Loads weather in background for a scheduled job unless the cached weather is already up to date.
 */
public class WeatherJobService extends JobService {
    /**
     * Maps a job id to its parameters and load task, from loadWeather() until the load finishes or
     * the system stops the job.
     */
    private HashMap<Integer, JobItem> pendingJobs = new HashMap();

    public WeatherJobService() {
    }

    /**
     * Returning true tells the system the work goes on after this call; it then waits for
     * jobFinished() or calls onStopJob().
     */
    @Override
    public boolean onStartJob(JobParameters jobParams) {
        final int jobId = jobParams.getJobId();
        HostApp.geti().post(() -> {
            processJob(jobParams);
        });
        return true;
    }

    public void processJob(JobParameters jobParams) {
        String locationId, requestId, clientItem;

        final int jobId = jobParams.getJobId();
        PersistableBundle extras = jobParams.getExtras();
        // Neither branch returns; both cases go on to one of the exits below, which finish the
        // job.
        try {
            if (extras.isEmpty()) {
                Logger.logAnalyticsEvent("Jobs.WeatherJobService.onStartJob(), extras empty", "skip and rescheduleJobs()");
                HostApp.geti().getJobsController().rescheduleJobs(); // just reshedule all
            }
        }
        catch (NullPointerException e) {
            Logger.logAnalyticsEvent("Jobs.WeatherJobService.onStartJob(), NPE inside jobParams.getExtras()", "skip and rescheduleJobs()");
            HostApp.geti().getJobsController().rescheduleJobs(); // just reshedule all
        }
        try {
            locationId = extras.getString("locationId");
            requestId = extras.getString("requestId");
            clientItem = extras.getString("clientItem");
        } catch (NullPointerException e) {
            Logger.logAnalyticsEvent("Jobs.WeatherJobService.onStartJob(), NPE inside extras.getString()",
                    "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + Logger.getLogBuffer() + "\ncaused by...\n" + Utils.stackTraceToString(e));
            HostApp.geti().getJobsController().rescheduleJobs(); // just reshedule all
            jobFinished(jobParams, false);
            return;
        }
        // The job is finished without retry, and the whole set is rebuilt from current host state
        // instead.
        if (locationId == null) {
            Logger.logAnalyticsEvent("Jobs.WeatherJobService.onStartJob(), locationId=null",
                    "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + Logger.getLogBuffer());
            HostApp.geti().getJobsController().rescheduleJobs(); // just reshedule all
            jobFinished(jobParams, false);
            return;
        }
        // A null requestId or an unresolvable locationId ends the job without a retry.
        if (requestId == null) {
            Logger.logAnalyticsEvent("Jobs.WeatherJobService.onStartJob(), requestId=null", "skip, jobId=" + jobId + ", locationId=" + locationId);
            jobFinished(jobParams, false);
            return;
        }
        String resolvedId = HostApp.geti().getModel().getLocationManager().resolveId(locationId);

        if (resolvedId == null) {
            Logger.logAnalyticsEvent("Jobs.WeatherJobService.onStartJob(), resolvedId=null", "skip, jobId=" + jobId + ", locationId=" + locationId);
            jobFinished(jobParams, false);
            return;
        }
        LocationManager lm = HostApp.geti().getModel().getLocationManager();

        WeatherRequest wr = lm.createWeatherRequest(locationId, requestId);
        // For the home location with geo-location on, the cache lookup runs asynchronously through
        // findBestTransientWeatherEntity, and the job continues in onCacheChecked().
        if (Location.ID_HOME.equals(locationId) && lm.isGeoLocationEnabled()) {
            lm.findBestTransientWeatherEntity(true, requestId, (entity) -> onCacheChecked(jobParams, locationId, requestId, clientItem, entity));
            return;
        }

        // An updated cache entry leaves nothing to fetch, so the job ends without retry.
        WeatherCacheEntity we = WeatherManager.geti().getCache().getEntity(wr, false);
        if (we != null && we.isUpdated()) {
            jobFinished(jobParams, false);
            return;
        }
        loadWeather(jobParams, locationId, requestId, clientItem);
    }
    private void onCacheChecked(JobParameters jobParams, String locationId, String requestId, String clientItem, WeatherCacheEntity entity) {
        if (entity != null && entity.isUpdated()) {
            jobFinished(jobParams, false);
            return;
        }
        loadWeather(jobParams, locationId, requestId, clientItem);
    }


    /**
     * Starts a background WeatherLoadTask unless the same location, request and provider is
     * already loading; in that case this job ends at once without retry.
     */
    private void loadWeather(JobParameters jobParams, String locationId, String requestId, String clientItem) {
        LocationManager lm = HostApp.geti().getModel().getLocationManager();
        final int jobId = jobParams.getJobId();
        WeatherRequest weatherRequest = lm.createWeatherRequest(locationId, requestId);
        boolean isLoading = WeatherManager.geti().isLoading(locationId, requestId, weatherRequest.getProviderId());
        Logger.logDebug("WeatherJobService.loadWeather(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", loading=" + isLoading);
        if (isLoading) {
            jobFinished(jobParams, false);
            return;
        }
        JobItem item = new JobItem();
        item.jobParameters = jobParams;
        pendingJobs.put(jobId, item);
        weatherRequest.background = true;
        // Requests sent by this service carry the job's client tag with an "_s" suffix.
        weatherRequest.clientItem = clientItem + "_s";
        WeatherLoadTask task = new WeatherLoadTask(weatherRequest);
        item.task = task;
        task.setName(task.getName() + ", from WeatherJobService");
        // The listener removes itself first. A cancelled task ends without calling jobFinished();
        // onStopJob() cancels a task only after removing its item.
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                this.onFinish((Event) event);
            }

            public void onFinish(Event event) {
                WeatherLoadTask loadTask = (WeatherLoadTask) ((TaskEvent) event).getTask();
                loadTask.getError();
                loadTask.onFinishSignal.remove(this);
                if (loadTask.isCancelled()) {
                    return;
                }

                boolean isWeatherLoadError = loadTask.getError() != null;

                onLoadFinished(jobId, isWeatherLoadError);
            }
        });
        task.start();
    }

    /**
     * Returning false asks the system not to retry this stopped run.
     */
    @Override
    public boolean onStopJob(JobParameters jobParams) {
        int jobId = jobParams.getJobId();
        JobItem item = this.pendingJobs.remove(jobId);
        if(item != null && item.task != null) {
            item.task.cancel();
        }
        return false;
    }

    /**
     * The second argument of jobFinished() is the reschedule flag, so a load error asks the system
     * to retry the job and a success does not. A missing item, as after onStopJob(), only writes a
     * log entry.
     */
    private void onLoadFinished(int jobId, boolean hasError) {
        JobItem item = this.pendingJobs.remove(jobId);
        if (item == null) {
            Logger.logAnalyticsEvent("Jobs.WeatherJobService.rsJobFinished, JobItem not found", "jobId=" + jobId + ", log...\n" + Logger.getLogBuffer());
            return;
        }
        HostApp.geti().post(() -> {
            jobFinished(item.jobParameters, hasError);
        });
    }

    /**
     * Pairs a job's parameters, which jobFinished() needs, with its load task, which onStopJob()
     * needs for cancelling.
     */
    private static class JobItem {
        public JobParameters jobParameters;
        public WeatherLoadTask task;
    }
}
