/*
 * Runs a one-shot WorkManager check for showcase landscapes that are new but not yet notified, and
 * stores the answer in app preferences. startWork hands the future's completer to the host thread
 * through Host.post. There, startCheck completes at once if the showcase repository is disabled;
 * otherwise it stores the completer and runs finishCheck inside an IOExecutorTask. finishCheck
 * scans the groups and their landscapes, logs an analytics event, and sets the
 * pending-notification flag when something new is found. It then pushes the next check time
 * forward by the check interval and completes with success. The completer field is shared between
 * the host-thread start and the task's run, so it is assigned before the task starts.
 */
package yo.host.worker;

import android.content.Context;
import android.os.Bundle;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.task.Task;
import rs.lib.time.TimeUtils;

import yo.host.Host;
import yo.host.model.options.AppPreferences;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.ShowcaseWithGroups;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;

public class CheckNewLandscapesWorker extends ListenableWorker {
    private Task task;
    private CallbackToFutureAdapter.Completer<Result> completer;

    /**
     * The unique name "show_whats_new" with KEEP drops a second enqueue while one request is still
     * pending or running, so at most one check is queued at a time.
     */
    public static void enqueue(Context context) {
        Logger.logWithTag("CheckNewLandscapesWorker", "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
        workManager.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, request)
                .enqueue();
    }

    public CheckNewLandscapesWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        Logger.logWithTag("CheckNewLandscapesWorker", "startWork");
        // The resolver's return value is only a debug tag for the future; the real work is posted
        // to the host, so startWork returns without waiting for it.
        return CallbackToFutureAdapter.getFuture(completer -> runInHost(completer));
    }

    private Object runInHost(CallbackToFutureAdapter.Completer<Result> completer) {
        Host.geti().post(() -> startCheck(completer));
        return this;
    }

    private void startCheck(CallbackToFutureAdapter.Completer<Result> completer) {
        // With the showcase disabled there is nothing to check, and the work reports success so
        // WorkManager does not run it again.
        if (!LandscapeShowcaseRepository.sIsEnabled) {
            completer.set(Result.success());
            return;
        }
        // finishCheck reads this field when the task runs, so it must be set before task.start
        // below.
        this.completer = completer;
        task = new IOExecutorTask() {
            @Override
            protected void doRun() {
                finishCheck();
            }
        };
        task.start();
    }

    /**
     * Runs from the IOExecutorTask's doRun and completes the future that startWork returned.
     */
    public void finishCheck() {
        boolean haveNew = hasNewLandscapes();

        Bundle eventParams = new Bundle();
        eventParams.putBoolean("have_new", haveNew);
        RsSystemContext.getInstance().analytics.logEvent("new_landscapes_check", eventParams);

        if (haveNew) {
            // While this flag is true, CheckShowcaseVersionWorker.scheduleNewLandscapesCheck
            // returns early and does not queue another check.
            AppPreferences.setBoolean("new_landscapes_notification_pending", true);
            RsSystemContext.getInstance().analytics.logEvent("new_landscapes_notif_pending", null);
        }
        // The next check time moves forward whether or not anything was found. For example, with
        // the current GMT time T it becomes T + NEW_LANDSCAPES_CHECK_INTERVAL, which
        // scheduleNewLandscapesCheck compares against "now".
        AppPreferences.setLong("new_landscapes_check_gmt", TimeUtils.getCurrentGmtTime() + AppPreferences.NEW_LANDSCAPES_CHECK_INTERVAL);
        completer.set(Result.success());
        Logger.logWithTag("CheckNewLandscapesWorker", "finished");
    }

    /**
     * Returns true at the first group whose local info is new and not notified, or at the first
     * landscape in a group whose LandscapeInfo is new and not notified; the scan stops there.
     */
    private boolean hasNewLandscapes() {
        long t = System.currentTimeMillis();

        ShowcaseWithGroups showcase = YoRepository.geti().getShowcaseRepository().retrieveShowcase();
        LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();

        boolean hasNew = false;
        for (int i=0; i<showcase.groups.size(); i++) {
            GroupEntity group = showcase.groups.get(i);
            LocalGroupInfo localInfo = group.localInfo;
            if (localInfo.isNew && !localInfo.isNotified) {
                hasNew = true;
                break;
            }
            for (int j=0; j<group.serverInfo.landscapes.size(); j++) {
                // Each server landscape id is turned into a photo landscape URL, which is the key
                // used to look it up in the LandscapeInfoCollection.
                LandscapeInfo landscapeInfo = infoCollection.get(LandscapeServer.resolvePhotoLandscapeUrl(Integer.toString(group.serverInfo.landscapes.get(j).id)));
                // Landscapes with no entry in the collection cannot be judged and are skipped.
                if (landscapeInfo == null) {
                    continue;
                }
                if (landscapeInfo.isNew() && !landscapeInfo.isNotified()) {
                    hasNew = true;
                    break;
                }
            }
            // The inner break only leaves the landscape loop; this check also ends the group loop.
            if (hasNew) {
                break;
            }
        }
        Logger.logFormatted("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - t);
        return hasNew;
    }
}
