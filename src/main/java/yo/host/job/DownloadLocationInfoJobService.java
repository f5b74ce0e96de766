/*
 * A JobService that downloads location info in the background for a resolved location id taken
 * from the job extras. Start and finish both wait for HostApp to be ready. pendingJobs holds each
 * job's parameters and download task between onStartJob and the end, so onStopJob can cancel and
 * finishJob reports each id at most once. The job is rescheduled when the download ends with an
 * error.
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

import yo.host.HostApp;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

public class DownloadLocationInfoJobService extends JobService {

    private HashMap<Integer, JobItem> pendingJobs = new HashMap();

    public boolean onStartJob(final JobParameters parameters) {
        Logger.logDebug("DownloadLocationInfoJobService.onStartJob(), jobId=" + parameters.getJobId());
        // Returning true keeps the job open until finishHostWork calls jobFinished.
        HostApp.geti().runWhenReady(()->{return runStartJob(parameters);});
        return true;
    }

    private Unit runStartJob(JobParameters parameters) {
        startJobWork(parameters);
        return null;
    }
    public void startJobWork(JobParameters parameters) {

        String resolvedId;
        final LocationInfoDownloadTask downloadTask;
        final int jobId = parameters.getJobId();
        PersistableBundle extras = parameters.getExtras();
        resolvedId = extras.getString("resolvedId");
        String clientItem = extras.getString("clientItem");
        JobItem item = new JobItem();
        item.parameters = parameters;
        // The item is registered before the task starts so onStopJob can cancel it.
        this.pendingJobs.put(jobId, item);
        final LocationManager manager = HostApp.geti().getModel().getLocationManager();


        // A missing clientItem is only reported; the request still goes out.
        if (clientItem == null) {
            Crashlytics.logException(new IllegalStateException("clientItem missing"));
        }
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
        request.background = true;
        // String concatenation turns a null clientItem into "null_s".
        request.clientItem = clientItem + "_s";

        downloadTask = item.downloadTask = new LocationInfoDownloadTask(request, manager);
        String message = downloadTask.getName() + ", from DownloadLocationInfoJobService";
        downloadTask.setName(message);
        downloadTask.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object e) {
                onDownloadFinished((Event)e);
            }
            public void onDownloadFinished(Event e) {
                Logger.logDebug("DownloadLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + downloadTask.getRequest());
                if (downloadTask.getError() != null) {
                    Logger.logDebug("error=" + downloadTask.getError());
                }
                downloadTask.onFinishSignal.remove(this);
                // A cancelled task came from onStopJob, which already removed the item, so
                // jobFinished is not called.
                if (downloadTask.isCancelled()) {
                    return;
                }
                // Any download error asks the system to run the job again.
                boolean needsReschedule = downloadTask.getError() != null;
                DownloadLocationInfoJobService.this.finishJob(jobId, needsReschedule);
            }
        });
        Logger.logDebug("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        downloadTask.start();
    }

    public boolean onStopJob(JobParameters parameters) {
        Logger.logDebug("DownloadLocationInfoJobService.onStopJob(), jobId=" + parameters.getJobId());
        int jobId = parameters.getJobId();
        JobItem item = this.pendingJobs.remove(Integer.valueOf(jobId));
        if (item != null && item.downloadTask != null) {
            item.downloadTask.cancel();
        }
        // Returning false tells the system not to reschedule the stopped job.
        return false;
    }

    private void finishJob(final int jobId, boolean needsReschedule) {
        // Removing the item means a second finish for the same id is only logged as an analytics
        // event.
        final JobItem item = this.pendingJobs.remove(jobId);
        if (item == null) {
            Logger.logAnalyticsEvent("DownloadLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }
        Logger.logDebug("DownloadLocationInfoJobService, Waiting for Host to finish work");
        HostApp.geti().runWhenReady(()->{ return finishHostWork(item, needsReschedule); });
    }

    private Unit finishHostWork(JobItem item, boolean needsReschedule) {
        Logger.logDebug("DownloadLocationInfoJobService, Host.onWorkFinished()");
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
