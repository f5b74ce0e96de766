/*
 * Purges the weather cache as a periodic WorkManager job, every 8 days in release builds or every
 * 45 minutes in debug builds, with no constraints. startWork posts to the host thread, where the
 * completer is stored and a WeatherCachePurgeTask is started. The task's finish signal completes
 * the future with success.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import rs.lib.Logger;
import rs.lib.event.Event;
import yo.host.Host;
import yo.lib.model.weather.cache.WeatherCachePurgeTask;

public class WeatherCachePurgeWorker extends ListenableWorker {
    private WeatherCachePurgeTask purgeTask;
    private CallbackToFutureAdapter.Completer<Result> completer;

    public static void enqueue(Context context) {
        Logger.logWithTag("WeatherCachePurgeWorker", "enqueue");
        long interval = Logger.debugBuild ? 45 : 8;
        TimeUnit unit = Logger.debugBuild ? TimeUnit.MINUTES : TimeUnit.DAYS;
        Constraints constraints = new Constraints.Builder().build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, interval, unit)
                .addTag("weather_cache")
                .setConstraints(constraints)
                .build();
        // KEEP leaves an existing schedule untouched, so calling enqueue on every launch does not
        // restart the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("weather_cache", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public WeatherCachePurgeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        Logger.logWithTag("WeatherCachePurgeWorker", "startWork");
        return CallbackToFutureAdapter.getFuture(completer -> startOnHost(completer));
    }

    private Object startOnHost(CallbackToFutureAdapter.Completer<Result> completer) {
        Host.geti().post(() -> beginPurge(completer));
        return this;
    }

    private void beginPurge(CallbackToFutureAdapter.Completer<Result> completer) {
        // onPurgeFinished reads this field, so it is stored before the task starts.
        this.completer = completer;
        runPurgeTask();
    }

    private void runPurgeTask() {
        Logger.logWithTag("WeatherCachePurgeWorker", "startTask");
        purgeTask = new WeatherCachePurgeTask();
        purgeTask.onFinishSignal.add(event -> onPurgeFinished(event));
        purgeTask.start();
    }

    /**
     * Reports success without looking at the task's error, so a failed purge waits for the next
     * period instead of being retried.
     */
    private void onPurgeFinished(Event event) {
        Logger.logWithTag("WeatherCachePurgeWorker", "finished");
        completer.set(Result.success());
    }
}
