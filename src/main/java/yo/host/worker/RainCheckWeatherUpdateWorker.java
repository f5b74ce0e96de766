/*
 * Refreshes current and forecast weather for the rain-notification location when a rain check is
 * due, and reports the outcome through a future. startWork marks the controller's rain check as
 * running, posts checkWeather to the host, and attaches a listener on the main executor that
 * reacts to the final result. checkWeather cancels the future if the feature is off, no check is
 * due or forced, it is silence hours, or remote config forbids weather requests. Otherwise it
 * loads both kinds of weather in a CompositeTask and completes with success, or with retry if the
 * group failed. The listener keeps the running flag set only on retry and asks the controller to
 * schedule an automatic check when the result is failure.
 */
package yo.host.worker;

import android.content.Context;
import android.widget.Toast;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.Unit;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.util.Utils;

import yo.host.Host;
import yo.host.HostSettings;
import yo.host.features.widget.WidgetFeatures;
import yo.lib.model.location.Location;
import yo.lib.model.location.database.MainExecutor;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.notification.RainNotificationController;

public final class RainCheckWeatherUpdateWorker extends ListenableWorker {

    /**
     * Holds the static cancelWork entry point; the outer static cancelWork delegates to it.
     */
    public static final Companion Companion = new Companion();

    /**
     * Set on the host thread just before checkWeather, and every outcome of the work is reported
     * through it.
     */
    private CallbackToFutureAdapter.Completer<Result> myCompleter;

    private final RainNotificationController notificationController;
    private CompositeTask loadGroup;
    private HostSettings remoteConfig;

    public RainCheckWeatherUpdateWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        RainNotificationController controller = Host.geti().getRainNotificationController();
        this.notificationController = controller;

        this.remoteConfig = Host.geti().getRemoteConfigController();
    }

    @Override
    public ListenableFuture<Result> startWork() {
        // Set before any work begins so the controller sees a check in progress; the finish
        // listener below resets it based on the result.
        this.notificationController.setRainCheckRunning(true);
        if (Logger.debugBuild) {
            Toast.makeText(this.getApplicationContext(), "RainCheckWeatherUpdateWorker ...", Toast.LENGTH_SHORT).show();
        }
        Data inputData = this.getInputData();
        // A request without a "reason" input is logged as "Unknown".
        Logger.logFormatted("RainCheckWeatherUpdateWorker", "startWork: reason=%s", new Object[]{inputData.getString("reason") != null ? inputData.getString("reason") : "Unknown"});
        final ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public Object attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
                this.runOnHost(completer);
                return Unit.INSTANCE;
            }

            public final void runOnHost(final CallbackToFutureAdapter.Completer<Result> completer) {
                Host.geti().post(new Runnable() {
                    @Override
                    public final void run() {
                        RainCheckWeatherUpdateWorker.this.myCompleter = completer;
                        RainCheckWeatherUpdateWorker.this.checkWeather();
                    }
                });
            }
        });
        // Runs on the main executor once the future is done in any way, including cancellation by
        // checkWeather.
        future.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean cancelled = future.isCancelled();
                    Result result = null;
                    // A cancelled future would throw from get, so the result stays null. The
                    // running flag is then cleared and no automatic check is scheduled.
                    if (!cancelled) {
                        result = future.get();
                    }

                    Logger.logWithTag("RainCheckWeatherUpdateWorker", "onFinished: cancelled=" + cancelled + ", result=" + result);
                    // The flag stays true only for retry, because WorkManager will run this worker
                    // again.
                    RainCheckWeatherUpdateWorker.this.notificationController.setRainCheckRunning(Result.retry().equals(result));
                    if (Result.retry().equals(result)) {
                        return;
                    }

                    if (result != null && Result.failure().equals(result)) {
                        RainCheckWeatherUpdateWorker.this.notificationController.scheduleAutomaticCheck();
                    }
                } catch (Throwable e) {
                    throw rethrowUnchecked(e);
                }
            }

            // rethrows checked exceptions from future.get() without wrapping them
            private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }, MainExecutor.Companion.geti());
        return future;
    }

    private final void checkWeather() {
        Utils.assertNull(this.loadGroup, "Ouch!");
        boolean enabled = WidgetFeatures.isRainNotificationEnabled();
        Utils.assertTrue(enabled, "Ouch!");
        // The check runs when the controller reports it due or a forced check is requested;
        // otherwise the work is cancelled.
        boolean isTimeForCheck = this.notificationController.isRainCheckDue() || this.notificationController.isForceCheck();
        // These paths cancel the future instead of failing it, so the listener does not call
        // scheduleAutomaticCheck for them.
        if (!enabled || !isTimeForCheck) {
            Logger.logWithTag("RainCheckWeatherUpdateWorker", "checkWeather: enabled=" + enabled + ", isTimeForCheck=" + isTimeForCheck + ". Cancelling ...");
            this.myCompleter.setCancelled();
            return;
        }
        boolean isSilenceTime = this.notificationController.isSilenceHours();
        Utils.assertFalse(isSilenceTime, "Rain checks NOT allowed during silence hours");
        if (isSilenceTime) {
            Logger.logWithTag("RainCheckWeatherUpdateWorker", "checkWeather: isSilenceTime=" + isSilenceTime + ". Cancelling ...");
            this.myCompleter.setCancelled();
            return;
        }
        // A remote config switch can stop rain checks from making weather requests at all.
        if (!this.remoteConfig.getBoolean("rain_notification_checks_weather")) {
            Logger.logWithTag("RainCheckWeatherUpdateWorker", "checkWeather: weatherRequestsAllowed=false. Cancelling ...");
            this.myCompleter.setCancelled();
            return;
        }
        Location location = this.notificationController.getLocation();
        CurrentWeather current = location.weather.current;
        ForecastWeather forecast = location.weather.forecast;
        final CompositeTask compositeTask = new CompositeTask();
        // Both requests set ignoreLocalCache to false, so cached weather may serve them.
        WeatherRequest currentRequest = current.createRequest();
        currentRequest.ignoreLocalCache = false;
        compositeTask.add(new WeatherLoadTask(currentRequest), false, "successive");
        WeatherRequest forecastRequest = forecast.createRequest();
        forecastRequest.ignoreLocalCache = false;
        compositeTask.add(new WeatherLoadTask(forecastRequest), false, "successive");
        // Kept in loadGroup so the assertion at the start of checkWeather can detect a second load
        // on the same instance.
        this.loadGroup = compositeTask;
        compositeTask.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Object event) {
                this.handleFinish((Event) event);
            }

            public void handleFinish(Event e) {
                Result result = Result.success();
                // If either load fails, the whole group is not a success and the worker asks for
                // retry rather than failure.
                if (!compositeTask.isSuccess()) {
                    result = Result.retry();
                }

                RainCheckWeatherUpdateWorker.this.myCompleter.set(result);
            }
        });
        compositeTask.start();
    }

    public static final void cancelWork(Context context) {
        Companion.cancelWork(context);
    }

    public static final class Companion {
        public final void cancelWork(Context context) {
            Logger.logWithTag("RainCheckWeatherUpdateWorker", "cancel");
            WorkManager workManager = WorkManager.getInstance(context);
            // The name "WeatherUpdateWorker" must match the unique name the rain check work is
            // enqueued under for this cancel to reach it.
            workManager.cancelUniqueWork("WeatherUpdateWorker");
        }

        private Companion() {
        }
    }
}
