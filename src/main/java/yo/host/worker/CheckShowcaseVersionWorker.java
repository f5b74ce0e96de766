/*
 * Runs the landscape showcase update task from WorkManager, either as a network-constrained
 * periodic job or as a delayed one-shot job, and after a successful update may queue
 * CheckNewLandscapesWorker. startWork posts to the host thread. There, startUpdateTask gets the
 * update task from the showcase repository, listens for its finish signal, and starts it only if
 * it is not already running. onUpdateFinished clears the updateTask field and maps a task error to
 * retry. Otherwise it decides whether a new-landscapes check is due and reports success. The
 * updateTask field keeps one worker instance from running two updates at once.
 */
package yo.host.worker;

import android.content.Context;
import android.os.Handler;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.task.Task;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

import yo.host.Host;
import yo.host.model.options.AppPreferences;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.repository.YoRepository;

public class CheckShowcaseVersionWorker extends ListenableWorker {
    private Handler handler = RsSystemContext.getInstance().getMainHandler();
    private Task updateTask;

    /**
     * REPLACE cancels a still-pending delayed request, so the delay always counts from the latest
     * call.
     */
    public static void enqueueDelayed(long delay, Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build();
        workManager.beginUniqueWork("showcase_delayed", ExistingWorkPolicy.REPLACE, request)
                .enqueue();
    }

    public static void enqueuePeriodic(Context context) {
        Logger.logWithTag("CheckShowcaseVersionWorker", "enqueue");
        // Debug builds check every 60 minutes and other builds every 25 hours; both are above
        // WorkManager's 15-minute minimum for periodic work.
        long interval = Logger.debugBuild ? 60 : 25;
        TimeUnit unit = Logger.debugBuild ? TimeUnit.MINUTES : TimeUnit.HOURS;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, interval, unit)
                .addTag("showcase")
                .setConstraints(constraints)
                .build();
        // KEEP leaves an already scheduled periodic job and its timing untouched, so repeated
        // calls do not reset the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public CheckShowcaseVersionWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        Logger.logWithTag("CheckShowcaseVersionWorker", "startWork");
        return CallbackToFutureAdapter.getFuture(completer -> startOnHost(completer));
    }

    private Object startOnHost(CallbackToFutureAdapter.Completer<Result> completer) {
        Host.geti().post(() -> checkForUpdates(completer));
        return this;
    }

    private void checkForUpdates(CallbackToFutureAdapter.Completer<Result> completer) {
        startUpdateTask(completer);
    }

    private void startUpdateTask(CallbackToFutureAdapter.Completer<Result> completer) {
        Logger.logWithTag("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        Utils.assertTrue(updateTask == null, "Task is already running");
        // A duplicate start reports success rather than failure, leaving the running update to
        // finish on its own.
        if (updateTask != null) {
            completer.set(Result.success());
            return;
        }
        if (!LandscapeShowcaseRepository.sIsEnabled) {
            completer.set(Result.success());
            return;
        }

        if (!LandscapeShowcaseRepository.sIsEnabled) {
            completer.set(Result.success());
            return;
        }

        // The repository may return a task that is already running; then only the listener is
        // added, and that task's finish completes this worker.
        updateTask = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
        updateTask.onFinishSignal.add(event -> onUpdateFinished(completer, event));
        if (!updateTask.isRunning()) {
            updateTask.start();
        }
    }

    /**
     * Called through the task's finish signal with the completer captured in startUpdateTask.
     */
    private void onUpdateFinished(CallbackToFutureAdapter.Completer<Result> completer, Event event) {
        Utils.assertNotNull(updateTask, "task is null");
        // The field is copied to a local and cleared before the result is examined, so a later
        // startUpdateTask on this instance passes its "already running" guard.
        Task task = updateTask;
        if (task == null) {
            completer.set(Result.success());
            return;
        }
        updateTask = null;
        boolean ok = task.getError() == null;
        Logger.logFormatted("CheckShowcaseVersionWorker", "doCheckForUpdates: finished ok=%b", ok);
        if (!ok) {
            // retry asks WorkManager to run the worker again with its backoff policy, which
            // repeats the update.
            completer.set(Result.retry());
            return;
        }

        scheduleNewLandscapesCheck();
        completer.set(Result.success());
    }

    private void scheduleNewLandscapesCheck() {
        if (!LandscapeShowcaseRepository.sIsEnabled) return;
        // A notification is already waiting, so checking again would find nothing new to report.
        if (AppPreferences.getBoolean("new_landscapes_notification_pending", false)) {
            // notification is pending
            return;
        }
        long now = TimeUtils.getCurrentGmtTime();
        long whatsNewNextCheckTime = AppPreferences.getLong("new_landscapes_check_gmt", 0);
        // Zero means no time was ever stored. On the first run the next check becomes now +
        // interval, so minimumTime equals it and the check is skipped, except in debug builds or
        // installs older than version code 644.
        if (whatsNewNextCheckTime == 0) {
            whatsNewNextCheckTime = AppPreferences.NEW_LANDSCAPES_CHECK_INTERVAL + now;
            AppPreferences.setLong("new_landscapes_check_gmt", whatsNewNextCheckTime);
        }
        // Debug builds and installs with an install version code below 644 use now as the limit
        // and enqueue at once. Otherwise, with a stored time of 1000, a now of 900 returns early
        // and a now of 1000 enqueues.
        long minimumTime = (Logger.debugBuild || AppPreferences.getInstallVersionCode() < 644)
                ? now
                : whatsNewNextCheckTime;
        if (now < minimumTime) {
            return;
        }
        CheckNewLandscapesWorker.enqueue(getApplicationContext());
    }
}
