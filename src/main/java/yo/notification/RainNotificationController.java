/*
 * Runs a once-a-day morning rain check for the fixed home location and shows or withdraws a rain
 * notification. start() subscribes to option, home and forecast changes, then creates a private
 * home-bound Location and hands it to the request monitor. updateControllerState switches between
 * an enabled state (morning alarm plus screen-on receiver) and a disabled one. The alarm or
 * screen-on trigger goes through startRainCheck's gates before enqueueRainCheck chains a weather
 * update work request with a rain-check work request. checkForRain merges current and forecast
 * rain into a RainCheckResult, posts the notification, schedules its noon removal and records the
 * check time in the "last_rain_check_gmt" preference that the day-based gates read.
 */
package yo.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.Translator;
import rs.lib.time.TimeUtils;
import rs.lib.util.StringUtils;
import rs.lib.util.Utils;

import yo.activity.AlarmIntents;
import yo.alarm.lib.AlarmCompat;
import yo.app.R;
import yo.host.HostApp;
import yo.host.HostSettings;
import yo.host.model.options.AppPreferences;
import yo.host.features.widget.WidgetFeatures;
import yo.host.config.prefs.theme.NotificationColors;
import yo.host.worker.RainCheckWeatherUpdateWorker;
import yo.host.worker.RainCheckWorkerNoRequest;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.notification.rain.CancelRainNotificationReceiver;
import yo.widget.util.RemoteViewsUtil;

public class RainNotificationController {
    private static final String TAG = "RainNotificationController";

    public final Signal<Boolean> enabledChanged = new Signal<>();
    private final Context context;
    /**
     * host and locationManager are read from the HostApp singleton when the object is built, so
     * HostApp must be set up before this constructor runs.
     */
    private HostSettings host = HostApp.getInstance().getSettings();
    private LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
    /**
     * Null until start() runs; every check, schedule and time-zone lookup reads it, so start()
     * must come before any of them.
     */
    private Location location;

    private RainNotificationWeatherRequestMonitor weatherRequestMonitor;

    /**
     * Set by runTestCheck. While true, isRainCheckDue reports true, isSilenceHours reports false,
     * forecastListener ignores changes and errors are shown as a toast; it is cleared 5 seconds
     * after the check ends.
     */
    private boolean forceCheck = false;
    /**
     * When true, isSilenceHours reports false, as forceCheck does.
     */
    private boolean silenceOverride = false;
    /**
     * Set from outside through setRainCheckRunning; startRainCheck enqueues nothing while it is
     * true.
     */
    private boolean rainCheckRunning;
    private Handler handler = RsSystemContext.getInstance().getMainHandler();
    /**
     * Also the enabled-state marker: non-null means the receiver is registered and the morning
     * alarm was set up, which is what updateControllerState tests.
     */
    private BroadcastReceiver screenOnReceiver;
    /**
     * Fixed home id as last seen; homeListener uses a null value to detect the first time a fixed
     * home appears.
     */
    private String homeId;
    /**
     * Cached so the channel is created only once per controller.
     */
    private NotificationChannel notificationChannel;

    private EventListener optionsListener = (EventListener<Event>) (event) -> onOptionsChanged(event);

    /**
     * Re-checks the forecast when it changes, unless a test check is running.
     */
    private EventListener forecastListener = new EventListener() {
        @Override
        public void onEvent(Object value) {
            Logger.logWithTag(TAG, "onForecastChanged");
            if (forceCheck) {
                return;
            }
            checkForecastChanged();
        }
    };
    /**
     * Acts only when a fixed home exists and the delta marks a home change.
     */
    private EventListener homeListener = new EventListener() {
        @Override
        public void onEvent(Object value) {
            handleHomeEvent((Event) value);
        }

        public void handleHomeEvent(Event event) {
            if (!hasFixedHome()) {
                return;
            }
            LocationManagerDelta delta = (LocationManagerDelta) ((DataEvent) event).data;
            if (!delta.home) {
                return;
            }
            checkForecastChanged();

            // Only the first appearance of a fixed home (homeId still null) schedules the alarm
            // here; later home changes just re-check the forecast.
            LocationManager lm = locationManager;
            if (homeId == null && lm.getFixedHomeId() != null) {
                homeId = lm.getFixedHomeId();
                scheduleAutomaticCheck();
            }
        }
    };

    /**
     * Stores the context only; nothing is subscribed or scheduled until start().
     */
    public RainNotificationController(Context context) {
        this.context = context;
    }

    public void start() {
        Options.getRead().onChange.add(optionsListener);
        weatherRequestMonitor = new RainNotificationWeatherRequestMonitor();

        LocationManager lm = locationManager;
        lm.onChange.add(homeListener);

        // The Location gets the home id, so its forecast follows the home; forecastListener is
        // attached to this instance's forecast.
        location = new Location(lm, "rainWarning");
        location.setId(Location.ID_HOME);
        location.weather.forecast.onChange.add(forecastListener);
        weatherRequestMonitor.setLocation(location);
        weatherRequestMonitor.startMonitoring();

        // Captured after the listeners are added so homeListener can tell later whether a fixed
        // home is new.
        homeId = lm.getFixedHomeId();

        updateControllerState();
    }

    public boolean isForceCheck() {
        return forceCheck;
    }

    private void onOptionsChanged(Event ev) {
        updateControllerState();
    }

    /**
     * Disabled: the notification is always cancelled, but alarm, queued work and receiver are torn
     * down only if the receiver was registered. Enabled: returns early when already registered, so
     * repeated option changes do not reschedule; otherwise schedules the alarm if a fixed home
     * exists and registers the receiver.
     */
    private void updateControllerState() {
        boolean enabled = WidgetFeatures.isRainNotificationEnabled();
        Logger.logWithTag(TAG, "updateControllerState: enabled=%b", enabled);
        if (!enabled) {
            cancelNotification();
            if (screenOnReceiver == null) return;

            cancelAlarm();
            RainCheckWeatherUpdateWorker.cancelWork(context);
            unregisterScreenReceiver();
            return;
        }
        if (screenOnReceiver != null) return;
        if (hasFixedHome()) {
            scheduleAutomaticCheck();
        }
        registerScreenReceiver();
    }

    private void unregisterScreenReceiver() {
        if (screenOnReceiver == null) return;
        context.unregisterReceiver(screenOnReceiver);
        screenOnReceiver = null;
    }

    /**
     * ACTION_SCREEN_ON is delivered only to receivers registered at runtime, so the receiver is
     * created and registered here and not in the manifest.
     */
    private void registerScreenReceiver() {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onScreenOn();
            }
        };
        context.registerReceiver(screenOnReceiver, screenFilter);
    }

    /**
     * Runs only when logging is enabled. It points the location at the currently selected location
     * instead of home; endForceCheck switches it back.
     */
    public void runTestCheck() {
        if (!Logger.logEnabled) return;
        String locationId = locationManager.getSelectedId();
        location.setId(locationId);
        forceCheck = true;
        // The unique work uses ExistingWorkPolicy.KEEP, so a pending chain would make the new
        // request be dropped; cancelling first lets it through.
        RainCheckWeatherUpdateWorker.cancelWork(context);
        enqueueRainCheck(1000L, "test");
    }

    public void onAutomaticCheck() {
        Logger.logWithTag(TAG, "onAutomaticCheckAlarm:");
        startRainCheck("auto");
    }

    private void onScreenOn() {
        Logger.logWithTag(TAG, "onScreenOn:");
        startRainCheck("screenOn");
    }

    /**
     * Gates, in order: fixed home, first-run marker, due today, silence hours, already running.
     * Only a trigger passing all of them enqueues a check with a 1-second delay.
     */
    private void startRainCheck(String reason) {
        if (!hasFixedHome()) return;
        boolean rainCheckDue = isRainCheckDue();
        long lastRainCheckGmt = AppPreferences.getLong("last_rain_check_gmt", 0L);
        // With no recorded check, isRainCheckDue reports false, so the very first trigger only
        // stores the current time; a check can run from the next local day on.
        if (lastRainCheckGmt == 0) {
            AppPreferences.putLong("last_rain_check_gmt", System.currentTimeMillis());
            return;
        }
        // not due means a check already ran today
        if (!rainCheckDue) {
            Logger.logFormattedIfDebug(TAG, "onStartRainCheck: rain check already performed today");
            return;
        }
        if (isSilenceHours()) {
            Logger.logFormattedIfDebug(TAG, "Rain checks NOT allowed during silence hours");
            return;
        }
        if (rainCheckRunning) {
            Logger.logFormattedIfDebug(TAG, "onStartRainCheck: already running");
            return;
        }
        // Cancelled first for the same KEEP reason as in runTestCheck.
        RainCheckWeatherUpdateWorker.cancelWork(context);
        enqueueRainCheck(1000L, reason);
    }

    public void scheduleAutomaticCheck() {
        if (WidgetFeatures.isRainNotificationEnabled()) {
            scheduleMorningCheck();
        }
    }

    /**
     * Whether a fixed home location is set.
     */
    private boolean hasFixedHome() {
        return locationManager.getFixedHomeId() != null;
    }

    /**
     * Checks are allowed only from 6:00 to 11:59 local time in the location's zone: hour 5 or hour
     * 12 counts as silent, hour 9 does not.
     */
    public boolean isSilenceHours() {
        if (forceCheck || silenceOverride) return false;
        long localTime = TimeUtils.getHours(TimeUtils.getLocalNow(location.getInfo().getTimeZone()));
        return !(localTime >= 6 && localTime < 12);
    }

    /**
     * Both outcomes end in finishRainCheck, so the check time is stored and the next alarm set
     * whether or not rain was found. During a test check, an error such as "rain not found" from
     * findRainForLocation is also shown as a toast.
     */
    public void checkForRain() {
        Logger.logFormattedIfDebug(TAG, "checkForRain");
        long t = System.currentTimeMillis();
        RainCheckResult r = findRainForLocation(this.location);
        Logger.logFormattedIfDebug(TAG, "checkForRain: find rain finished in %d ms", System.currentTimeMillis() - t);
        if (forceCheck && r.error != null) {
            Toast.makeText(context, r.error.getMessage(), Toast.LENGTH_LONG).show();
        }

        if (r == null || r.getWeather() == null) {
            Logger.logWithTag(TAG, "checkForRain: no rain found");
            endForceCheck();
            finishRainCheck();
            return;
        }

        showNotification(r);
        scheduleNotificationCancel();
        endForceCheck();

        finishRainCheck();
    }

    /**
     * The home id is restored at once, but forceCheck stays true for another 5 seconds through the
     * main handler, so forecast changes in that window do not call checkForecastChanged.
     */
    private void endForceCheck() {
        if (forceCheck) {
            location.setId(Location.ID_HOME);
            handler.postDelayed(() -> {
                resetForceCheck();
            }, 5000);
        }
    }

    private void resetForceCheck() {
        forceCheck = false;
    }

    /**
     * Storing now makes isRainCheckDue false for the rest of this local day, so
     * scheduleAutomaticCheck then places the alarm on the next day.
     */
    private void finishRainCheck() {
        Logger.logFormattedIfDebug(TAG, "doAfterRainCheckFinished");
        AppPreferences.putLong("last_rain_check_gmt", System.currentTimeMillis());

        // schedule the next automatic check
        scheduleAutomaticCheck();
    }

    private void showNotification(RainCheckResult result) {
        Logger.logWithTag(TAG, "showNotification");
        String title = buildNotificationText(result);
        StringBuilder subtitle = new StringBuilder();
        // Finds the only non-zero time slot from index 1 up. If a second one is found the search
        // stops with no single slot.
        int i = -1;
        for (int k = 1; k < result.times.length; k++) {
            if (result.times[k] == 0) continue;
            if (i == -1) {
                i = k;
            } else {
                i = -1;
                break;
            }
        }
        // Slot 0 is never considered. Example: times {t0, 0, t2, 0} gives i = 2 and the subtitle
        // names the time of day of t2; {0, t1, t2, 0} gives i = -1 and no time-of-day text.
        boolean forSingleTimeOfDay = (i != -1);
        if (forSingleTimeOfDay) {
            subtitle.append(describeTimeOfDay(result.times[i]));
        }

        MomentWeather w = result.getWeather();
        float probability = w.sky.precipitation.probability;
        // NaN means no probability is known, so no chance text is added. Example: 0.456 rounds to
        // 46 and yields "Chance 46%".
        if (!Float.isNaN(probability)) {
            int probabilityPercent = Math.round(probability * 100);
            Logger.logFormattedIfDebug(TAG, "showNotification: prob=%d", probabilityPercent);
            if (subtitle.length() > 0) subtitle.append(". ");
            subtitle.append(Translator.format("Chance {0}%",
                    Integer.toString(probabilityPercent)));
        }

        // Parts are joined with ". " and the subtitle always ends with the location title.
        if (subtitle.length() > 0) subtitle.append(". ");
        subtitle.append(location.getInfo().formatTitle());
        int iconId = getWeatherIconResId(w);
        postNotification(title, subtitle.toString(), iconId);
    }

    /**
     * Can only withdraw a notification, never post one: it cancels when a result exists but holds
     * no rain weather.
     */
    public void checkForecastChanged() {
        Logger.logWithTag(TAG, "checkForecastChanged");
        if (!hasFixedHome()) return;
        Utils.flushWorkerQueue();
        RainCheckResult result = findRainForLocation(location);
        if (result != null && result.getWeather() == null) {
            Logger.logWithTag(TAG, "checkForecastChanged: no rain found");
            cancelNotification();
        }
    }

    /**
     * Cancels through an explicit broadcast to CancelRainNotificationReceiver with action
     * "cancel".
     */
    private void cancelNotification() {
        Logger.logFormattedIfDebug(TAG, "cancelNotification");
        Intent cancelIntent = new Intent(context, CancelRainNotificationReceiver.class);
        cancelIntent.setAction("cancel");
        context.sendBroadcast(cancelIntent);
    }

    /**
     * Works because createAlarmIntent rebuilds the same intent and request code used when the
     * alarm was set.
     */
    private void cancelAlarm() {
        PendingIntent pendingIntent = createAlarmIntent(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Today is chosen only when no check ran yet today and it is before 9:00 local; otherwise one
     * day (86400000 ms) is added. The alarm lands at 9:00 plus a random offset below two hours.
     * Example: at 7:30 with no check yet, it fires between 9:00 and 11:00 today; at 10:00 it moves
     * to tomorrow. The whole window stays inside the 6-to-12 check window.
     */
    private void scheduleMorningCheck() {
        long now = System.currentTimeMillis();
        float tz = location.getInfo().getTimeZone();
        long localTime = TimeUtils.gmtToLocal(now, tz);
        long localTimeHour = TimeUtils.getHours(localTime);
        long localTimeUpdate = localTime;

        // check if we have to schedule today or for the next day?
        if (isRainCheckDue() && (localTimeHour < 9)) {
            // today
        } else {
            // tomorrow
            localTimeUpdate += 86400000L;
        }
        long nineHours = TimeUtils.withTimeOfDay(localTimeUpdate, 9);
        // 9:00 plus a random offset of up to two hours
        localTimeUpdate = nineHours + (long) (Math.random() * 2 * 3600000);
        long scheduledGmt = TimeUtils.localToGmt(localTimeUpdate, tz);
        String msg = String.format("%s %s", TimeUtils.format(localTime), TimeUtils.format(localTimeUpdate));
        Logger.logFormattedIfDebug(TAG, "enqueueAutomaticCheck: %s", msg);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createAlarmIntent(context);
        // From API 23 the alarm also fires in Doze; before that setExact is used where AlarmCompat
        // allows it, and an inexact set otherwise.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledGmt, pendingIntent);
        } else if (AlarmCompat.isExactAlarmAvailable()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduledGmt, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledGmt, pendingIntent);
        }
    }

    /**
     * Every call builds the same intent and request code 40, so setting a new alarm replaces the
     * previous one and cancelAlarm reaches it.
     */
    private static PendingIntent createAlarmIntent(Context context) {
        Intent weatherIntent = new Intent(context, RainCheckAlarmReceiver.class);
        weatherIntent.setPackage(context.getPackageName());
        int requestCode = 40;
        return PendingIntent.getBroadcast(context, requestCode, weatherIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The work name is fixed and the policy is KEEP, so only one chain exists at a time. The
     * update worker waits for the delay and a network connection, receiving the reason as input
     * "reason"; the rain-check worker runs after it succeeds and has no constraints of its own.
     * The log divides by 1000, so 1000 ms shows as "after 1 sec".
     */
    public void enqueueRainCheck(long delay, String reason) {
        Logger.logWithTag(TAG, "enqueue: after %d sec", delay / 1000);
        WorkManager manager = WorkManager.getInstance(context);
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data data = new Data.Builder().putString("reason", reason).build();

        OneTimeWorkRequest weatherUpdateWorker = new OneTimeWorkRequest.Builder(RainCheckWeatherUpdateWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .setInputData(data)
                .build();

        OneTimeWorkRequest rainCheckWorker = new OneTimeWorkRequest.Builder(RainCheckWorkerNoRequest.class)
                .build();

        manager.beginUniqueWork("WeatherUpdateWorker", ExistingWorkPolicy.KEEP, weatherUpdateWorker)
                .then(rainCheckWorker)
                .enqueue();
    }

    /**
     * True when no check has run on the current local day, or a test check is in progress. It
     * compares day numbers, so the same day-of-year in different years would count as the same day.
     */
    public boolean isRainCheckDue() {
        if (forceCheck) return true;

        long lastRainCheckGmt = AppPreferences.getLong("last_rain_check_gmt", 0L);
        // No stored time means the first-run marker has not been written, so this reports not due.
        if (lastRainCheckGmt == 0) return false;
        long now = System.currentTimeMillis();
        float tz = this.location.getInfo().getTimeZone();
        long localDayTimeNow = TimeUtils.gmtToLocal(now, tz);

        long localDayTimeLastSync = TimeUtils.gmtToLocal(lastRainCheckGmt, tz);

        long dayOfYearNow = TimeUtils.getDay(localDayTimeNow);
        long dayOfYearLastSync = TimeUtils.getDay(localDayTimeLastSync);
        return (dayOfYearLastSync != dayOfYearNow);
    }

    /**
     * Without a forecast only the current-rain result is returned. Otherwise current rain replaces
     * the forecast slot for its index when either probability is missing or the forecast's is
     * lower (current 0.7 vs forecast 0.4 replaces; vs 0.9 keeps the forecast). The error is set
     * whenever no weather results.
     */
    private RainCheckResult findRainForLocation(Location location) {
        RainCheckResult currentResult = collectCurrentRain(location);
        if (!location.weather.forecast.have()) return currentResult;
        RainCheckResult result = collectForecastRain(location);

        if (currentResult.getWeather() != null) {
            int index = RainCheckResult.indexForWeather(currentResult.getWeather());
            MomentWeather weather = result.weathers[index];
            float probability = currentResult.getWeather().sky.precipitation.probability;
            float forecastProbability = weather == null ? Float.NaN : weather.sky.precipitation.probability;
            if (Float.isNaN(probability) || Float.isNaN(forecastProbability) || forecastProbability < probability) {
                result.addWeather(currentResult.getWeather());
                result.weathers[index] = currentResult.getWeather();
            }

            if (result.times[0] == 0) {
                result.fillFirstSlot();
            }
        }
        if (result.getWeather() == null) {
            result.error = new AppException("error", "rain not found");
        }
        return result;
    }

    /**
     * Only rain, hail or a thunderstorm in current weather counts, and only when current weather
     * is present.
     */
    private RainCheckResult collectCurrentRain(Location location) {
        RainCheckResult result = new RainCheckResult();
        MomentWeather weather = location.weather.current.weather;
        Precipitation p = weather.sky.precipitation;
        if (weather.have) {
            if (p.isRain() || p.isHail() || weather.sky.thunderstorm.have()) {
                result.addWeather(weather);
            }
        }
        return result;
    }

    /**
     * Walks forecast intervals from the one containing now (index 0 if none) up to, not including,
     * the one containing 23:59:24 local today (23.99 hours). Intervals without a time index or
     * with probability below 0.2 are skipped; 0.15 is dropped, 0.2 and NaN are kept.
     */
    private RainCheckResult collectForecastRain(Location location) {
        RainCheckResult result = new RainCheckResult();
        ForecastWeather f = location.weather.forecast;
        List<WeatherInterval> intervals = f.getForecastIntervals();

        long now = TimeUtils.getCurrentGmt();
        float tz = this.location.getInfo().getTimeZone();
        int index = f.findForecastPointIndexForGmt(now);
        if (index == -1) index = 0;

        int end = f.findForecastPointIndexForGmt(TimeUtils.localToGmt(TimeUtils.withTimeOfDay(TimeUtils.getLocalNow(tz), 23.99f), tz));
        for (; index < end; index++) {
            WeatherInterval interval = intervals.get(index);
            MomentWeather w = interval.getWeather();

            int timeIndex = RainCheckResult.indexForWeather(w);

            if (timeIndex != -1) {
                float probability = w.sky.precipitation.probability;
                if (Float.isNaN(probability) || !(probability < 0.2f)) {
                    // Each kept interval competes for its own slot and for slot 0; its local start
                    // time is written under its time of day, so a later interval in the same part
                    // of the day overwrites the earlier time.
                    keepStrongerWeather(result, timeIndex, w);
                    keepStrongerWeather(result, 0, w);
                    long time = TimeUtils.gmtToLocal(interval.getStart(), location.getInfo().getTimeZone());
                    int timeOfDayIndex = RainCheckResult.indexForTime(time);
                    result.times[timeOfDayIndex] = time;
                }
            }
        }

        return result;
    }

    /**
     * An empty slot takes the new weather; a new NaN probability always replaces; a NaN existing
     * probability is kept against a number; otherwise only a strictly higher probability wins
     * (existing 0.4, new 0.6 replaces; equal keeps the old one).
     */
    private void keepStrongerWeather(RainCheckResult result, int index, MomentWeather weather) {
        float probability = weather.sky.precipitation.probability;
        MomentWeather existingWeather = result.weathers[index];
        if (existingWeather == null) {
            result.weathers[index] = weather;
            return;
        }
        float existingProbability = existingWeather.sky.precipitation.probability;
        if (Float.isNaN(probability)) {
            result.weathers[index] = weather;
        } else if (!Float.isNaN(existingProbability)) {
            if (probability > existingProbability) result.weathers[index] = weather;
        }
    }

    /**
     * Only posts before local noon. The sum always lands on 12:01:00: from 9:15:20 it is 2 h + 45
     * min + 40 s. RTC does not wake the device, so a sleeping device removes the notification on
     * its next wake; request code 35 replaces any earlier cancel alarm.
     */
    private void scheduleNotificationCancel() {
        long now = TimeUtils.getCurrentGmt();
        float tz = location.getInfo().getTimeZone();
        long localTime = TimeUtils.gmtToLocal(now, tz);
        long localTimeHour = TimeUtils.getHours(localTime);
        if (localTimeHour < 12) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent cancelIntent = new Intent(context, CancelRainNotificationReceiver.class);
            int requestCode = 35;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            long noontime = 12;
            long interval =
                    (noontime - localTimeHour - 1) * 3600000L // full hours
                            +
                            (60 - TimeUtils.getMinutes(localTime)) * 60000L  // full minutes
                            +
                            (60 - TimeUtils.getSeconds(localTime)) * 1000L // full seconds
                    ;
            Logger.logFormattedIfDebug(TAG, "scheduleNotificationCancel: cancel notification after %s", TimeUtils.formatDuration(interval));

            alarmManager.set(AlarmManager.RTC, TimeUtils.localToGmt(localTime + interval, tz), pendingIntent);
        }
    }

    /**
     * Index 0 is morning, 1 daytime, 2 evening; any other index is night.
     */
    private String describeTimeOfDay(long time) {
        int index = RainCheckResult.indexForTime(time);
        if (index == 0) {
            return Translator.get("In the morning");
        } else if (index == 1) {
            return Translator.get("During the daytime");
        } else if (index == 2) {
            return Translator.get("In the evening");
        } else {
            return Translator.get("At night");
        }
    }

    /**
     * A sticker id of 7 becomes "weather_icons_color_large_07"; -1 falls back to a fixed app icon
     * name. getIdentifier returns 0 when no drawable has that name.
     */
    private int getWeatherIconResId(MomentWeather w) {
        int stickerId = HostApp.getInstance().getModel().getStickerPicker().pickForDayTime(w, false);

        String resourceString = stickerId != -1 ? "weather_icons_color_large_" + StringUtils.twoDigits(stickerId) : "ic_yowindow";
        return context.getResources().getIdentifier(resourceString, "drawable", context.getPackageName());
    }

    /**
     * On Android O and later the low-importance "warnings" channel is created once. Theme colors
     * are applied only when the theme defines them. Tapping opens the main activity with the home
     * location id. The fixed id 32 makes each post replace the previous notification, and every
     * post logs an analytics event.
     */
    private void postNotification(String title, String text, int weatherIconResId) {
        Logger.logWithTag(TAG, "showNotification: %s, %s", title, text);
        Context context = RsSystemContext.getInstance().getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "warnings");
        builder.setAutoCancel(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                String name = Translator.get("Umbrella reminder");
                String description = Translator.get("Rain warning in the morning");
                int importance = NotificationManager.IMPORTANCE_LOW;
                notificationChannel = new NotificationChannel("warnings", name, importance);
                notificationChannel.setDescription(description);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder.setChannelId("warnings");
        }
        builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.rain_notification);

        NotificationColors colors = NotificationColors.forTheme(WidgetFeatures.getNotificationTheme());
        if (colors.background != null) {
            RemoteViewsUtil.setBackgroundColor(contentView, R.id.background, colors.background);
        }
        contentView.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
        contentView.setImageViewResource(R.id.weather_icon, weatherIconResId);
        contentView.setTextViewText(R.id.top, title + "");

        if (colors.title != null) {
            contentView.setTextColor(R.id.top, colors.title);
        }

        int PENDING_INTENT_ID = 34;


        Intent launchIntent = AlarmIntents.createMainIntent(context);
        launchIntent.addCategory("rain_notification");

        LocationManager lm = locationManager;
        launchIntent.putExtra("locationId", lm.resolveHomeId());
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, PENDING_INTENT_ID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        if (!TextUtils.isEmpty(text)) {
            contentView.setTextViewText(R.id.bottom, text);
            if (colors.text != null) {
                contentView.setTextColor(R.id.bottom, colors.text);
            }
        }

        builder.setContent(contentView);
        notificationManager.notify(32, builder.build());
        Bundle params = new Bundle();
        RsSystemContext.getInstance().analytics.logEvent("morning_rain_notification", params);
    }

    public void setRainCheckRunning(boolean flag) {
        rainCheckRunning = flag;
    }

    /**
     * Starts with the headline for the primary weather, then adds ". " and a short label for each
     * other non-null slot that is not the primary object. Slot 1 is skipped when primary and
     * secondary weather are the same. Example: thunderstorm primary, rain in slot 2 gives
     * "Thunderstorm expected. Rain".
     */
    private String buildNotificationText(RainCheckResult r) {
        StringBuilder builder = new StringBuilder();
        builder.append(describeExpectedWeather(r.getWeather()));
        for (int i = 0; i < r.weathers.length; i++) {
            MomentWeather w = r.weathers[i];
            if (w == null) continue;
            if (w == r.getWeather()) continue;
            if (i == 1 && r.getWeather() == r.getSecondaryWeather()) {
                continue;
            }
            builder.append(". ");
            builder.append(describeWeather(w));
        }
        return builder.toString();
    }

    /**
     * Thunderstorm takes priority over hail and hail over rain; describeWeather below follows the
     * same order.
     */
    private String describeExpectedWeather(MomentWeather w) {
        if (w.sky.thunderstorm.have()) {
            return Translator.get("Thunderstorm expected");
        } else if (w.sky.precipitation.isHail()) {
            return Translator.get("Hail expected");
        } else {
            return Translator.get("Rain expected");
        }
    }

    private String describeWeather(MomentWeather w) {
        if (w.sky.thunderstorm.have()) {
            return Translator.get("Thunderstorm");
        } else if (w.sky.precipitation.isHail()) {
            return Translator.get("Hail");
        } else {
            return Translator.get("Rain");
        }
    }

    public Location getLocation() {
        return location;
    }

}
