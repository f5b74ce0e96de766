/*
 * Keeps the weather for one location current by deciding when to start a load and starting it.
 * run(true) arms a one-second timer and registers a connectivity and screen-on receiver and an
 * internet access lock listener, all of which call validate(). validate() checks running state,
 * lock, request and any pending task, then joins a matching task from WeatherManager or asks the
 * cache for an entity asynchronously. validateStep2 derives the next update time from the entity
 * and either sends a request or sets the timer. Task completion updates the retry count and last
 * error source before looping back into validate().
 */
package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import rs.lib.Logger;
import rs.lib.AppException;
import rs.lib.RsSystemContext;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.net.InternetAccessLock;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.lib.model.location.Location;
import yo.lib.model.weather.cache.WeatherCacheEntity;

public class WeatherUpdater {
    /**
     * Retry delays in seconds, indexed by retry count and clamped to the last entry; this one is
     * picked only for an UnknownHostException error. Example: myRetryCount 3 gives index 2, so 5
     * seconds.
     */
    static private int[] LAN_RETRY_INTERVALS = {1, 1, 5, 10, 20, 60, 5*60};
	static private int[] DEFAULT_SERVER_RETRY_INTERVALS = {5, 10, 60, 5*60, 15*60, 30*60};
    static public int[] LONG_CURRENT_RETRY_INTERVALS = {5*60, 10*60, 15*60, 30*60};
    static public int[] LONG_FORECAST_RETRY_INTERVALS = {10*60, 20*60, 40*60};

	/**
	 * Codes returned by findErrorSource; a change of code between two errors restarts the retry
	 * count from zero.
	 */
	static private int ERROR_SOURCE_NO = -1;
	static private int ERROR_SOURCE_UNKNOWN = 0;
	static private int ERROR_SOURCE_LAN = 1;
	static private int ERROR_SOURCE_NO_CONNECTION = 2;
    /**
     * validate() throws once it runs 50 times after a window reset inside 5 seconds.
     */
    static private int INFINITE_LOOP_CHECK_COUNT = 50;
    static private int INFINITE_LOOP_CHECK_SECONDS = 5; // 5 sec


    public String name;

    private WeatherRequest myRequest;
    private boolean myIsRunning;
    private Location myLocation;
    private Timer myTimer;
    /**
     * Fires after the delay that validateStep2 or OnBestWeatherEntityReady set, re-running the
     * whole check.
     */
    private EventListener tick = new EventListener<Event>() {
        public void onEvent(Event event) {
            if(Logger.debug)appendLog("WeatherUpdater.tick(), name=" + name);
            WeatherUpdater.this.validate();
        }
    };
    private WeatherLoadTask myWeatherLoadTask;
    /**
     * Runs when the task from sendRequest or a joined shared task finishes, updating retry state
     * before scheduling again.
     */
    private EventListener onWeatherTaskFinish = new EventListener<Event>() {
        public void onEvent(Event event) {
            if(Logger.debug)appendLog("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + myRequest);

			WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)event).getTask();
			RsSystemContext.getInstance().dispatcher.flush();

            // Clearing myWeatherLoadTask is required, otherwise validate() would keep returning at
            // its pending-task check.
            task.onFinishSignal.remove(this);
            myWeatherLoadTask = null;

            // A cancelled task counts neither as success nor as error, so retry state is left as
            // it was.
            if (task.isCancelled()) {
                if (Logger.debug) appendLog("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()");
                validate();
                return;
            }

            AppException error = task.getError();
            String errorId = null;
            if(error != null) {
                errorId = error.getId();
                appendLog("errorId=" + errorId);
            }

            int errorSource = findErrorSource(errorId);

            // Example: two UnknownHostException results give counts 1 then 2; a following unknown
            // error differs in source, so the count resets and becomes 1.
            if(errorSource == ERROR_SOURCE_NO || (errorSource == ERROR_SOURCE_NO_CONNECTION && myIsConnectionDetectionSupported)) {
                // zero retry count in the case of success loaded or
                // disabled Internet (in this case we expect message from system that connection is appeared)
                myRetryCount = 0;
            } else {
				if(myLastErrorSource != errorSource) {
                    myRetryCount = 0;
				}
				myRetryCount++;
            }

			// Recorded before the early return so the next finish compares against this source.
			myLastErrorSource = errorSource;

			// if connection exist, then init new retry immediately
            if(errorSource == ERROR_SOURCE_NO_CONNECTION) return;

			if(Logger.debug && errorSource != ERROR_SOURCE_NO) {
                appendLog("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource);
			} 
			// The finished task updated the cache, so this re-read computes the next update time
			// from the new entity.
			validate();
        }
    };

    /**
     * Registered in run(true) and unregistered in run(false), so it only acts while running.
     */
    private BroadcastReceiver myBroadcastReceived = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {

		    String intentAction = intent.getAction();

            // Screen-on triggers an immediate re-check, in case a timer delay elapsed while the
            // device slept.
            if(intentAction.equals("android.intent.action.SCREEN_ON")) {
                if(Logger.debug) appendLog("WeatherUpdater, onScreenOn()");
                validate();
                return;
            }

		    if(intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			    onConnectivityAction(context);
                return;
		    }
	    }

    };

    /**
     * validate() returns early while the lock is held, so this listener restarts scheduling when
     * the lock changes.
     */
    private EventListener onInternetAccessLockChange = new EventListener<Event>() {
        public void onEvent(Event event) {
            appendLog("WeatherUpdater.onInternetAccessLockChange()");
            validate();
        }
    };

    /**
     * Copied into each request in sendRequest, and for geolocations selects the
     * best-transient-entity path in OnCacheEntityReady.
     */
    public boolean background;
    private long debugInitTime = 0;
    private long debugRequestsCount = 0;
    private String debugSevereLog = "";
    private int myLastErrorSource = ERROR_SOURCE_NO;
    /**
     * Zero means the first interval is used; a count n above zero uses interval n-1, clamped to
     * the last one.
     */
    private int myRetryCount = 0;
    /**
     * Schedule for every error source except UnknownHostException.
     */
    private int[] myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS;
    private boolean myIsConnected = false;
    /**
     * When false, myIsConnected is forced true and connectivity broadcasts only reset the retry
     * count and re-validate.
     */
    private boolean myIsConnectionDetectionSupported = true;
    /**
     * Start of the current 5-second window counted by validate(); setRequest also resets it when
     * the request changes.
     */
    private long myInifiniteLoopCheckStart;
    private int myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
    /**
     * Every appendLog line since the last window reset, attached in truncated form to the crash
     * report.
     */
    private String myInfiniteLoopLog = "";
    /**
     * Captures the call stack of the latest setRequest call.
     */
    private Exception mySetRequestTrace;
    private Controller myThreadController;

    /**
     * Must be constructed on a thread with a current controller, otherwise it throws.
     */
    public WeatherUpdater(Location location) {
        myThreadController = ControllerRegistry.instance.getCurrent();
        if(myThreadController == null) throw new RuntimeException("threadController is null");
        debugInitTime = System.currentTimeMillis();
        myLocation = location;
    }

    /**
     * Detaches from a pending task without cancelling it; nulling myLocation makes cache callbacks
     * still in flight return early.
     */
    public void dispose() {
        run(false);
        myLocation = null;
        myThreadController = null;
        if(myWeatherLoadTask != null) {
            myWeatherLoadTask.onFinishSignal.remove(onWeatherTaskFinish);
            myWeatherLoadTask = null;
        }
        if(Logger.debug) appendLog("WeatherUpdater.dispose(), name=" + name);
        RsSystemContext.getInstance().dispatcher.flush();
    }

    /**
     * Repeated calls with the same value return at the equality check, so a dispose before any
     * run(true) never touches the still-null timer.
     */
    public void run(boolean b) {
        if(Logger.debug) appendLog("WeatherUpdater.validate(), run(), b=" + b + ", name="+name);
        Context c = RsSystemContext.getInstance().getContext();
		RsSystemContext.getInstance().dispatcher.flush();

        if(myIsRunning == b) return;
        myIsRunning = b;
        
        if(!b) {
            myTimer.stop();
            myTimer.tickEvent.remove(tick);
			c.unregisterReceiver(myBroadcastReceived);
            InternetAccessLock.instance.removeListener(onInternetAccessLockChange);
            return;
        }

		// The timer is created once and reused across stop and restart; its delay is replaced
		// later by setDelay.
		if(myTimer == null) {
			myTimer = new Timer(1000);
            myTimer.label = "WeatherUpdater/" + name;
		}
		myTimer.tickEvent.add(tick);
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		c.registerReceiver(myBroadcastReceived, intentFilter);
		// Snapshot used as the baseline that onConnectivityAction compares broadcasts against.
		myIsConnected = RsSystemContext.getInstance().isNetworkConnected();
		if(!myIsConnectionDetectionSupported) myIsConnected = true;
        InternetAccessLock.instance.addListener(onInternetAccessLockChange);

        validate();
    }
    
    /**
     * Gatekeeper called from every trigger; it ends either waiting on a task or with an async
     * cache lookup that continues in validateStep2.
     */
    private void validate() {
        if(Logger.debug) appendLog("validate(), request...\n" + myRequest);
        long nowMs = System.currentTimeMillis();

        // detect infinite loop
        long dt = nowMs - myInifiniteLoopCheckStart;
        // A negative dt means the clock moved back, so the window restarts. Example: after a reset
        // the counter is 50 and each call inside 5 seconds lowers it, so the 50th such call hits
        // zero and throws.
        if (dt > 1000*INFINITE_LOOP_CHECK_SECONDS || dt < 0) {
            if (Logger.debug) {
                appendLog("myInifiniteLoopCheckStart reset, name=" + name);
            }
            myInifiniteLoopCheckStart = nowMs;
            myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
            myInfiniteLoopLog = "";
        } else {
            myInfiniteLoopCounter--;
            if(Logger.debug) appendLog("c=" + myInfiniteLoopCounter + ", myInifiniteLoopCheckStart=" + TimeUtils.formatDate(myInifiniteLoopCheckStart) + ", ms=" + nowMs);

            if(myInfiniteLoopCounter == 0) {
                Crashlytics.setString("name", name);
                Crashlytics.setString("myRequest", "" + myRequest);
                Crashlytics.setString("myInifiniteLoopCheckStart", TimeUtils.formatDate(myInifiniteLoopCheckStart));
                Crashlytics.setLong("ms", nowMs);
                String loopLog = myInfiniteLoopLog;
                // Keeps the newest 1018 characters behind a "[cut]" prefix. Example: a
                // 1500-character log gives i = 482, so characters 482 to 1500 are kept.
                if(loopLog.length() > 1024 - 6) {
                    int i = Math.max(0, loopLog.length() - (1024 - 6));
                    loopLog = "[cut]" + loopLog.substring(i, i + 1024 - 6);
                }
                Crashlytics.setString("loopLog", loopLog);
                throw new RuntimeException("Infinite loop");
            }
        }

        RsSystemContext.getInstance().dispatcher.flush();

        if(Logger.debug) appendLog("WeatherUpdater.validate(), name=" + name + ", running=" + myIsRunning + ", name=" + name + ", myWeatherLoadTask=" + myWeatherLoadTask);
        if(!myIsRunning) {
            if(Logger.debug) appendLog("skip a");
            return;
        }

        if(InternetAccessLock.isLocked()) return;

		if(myRequest == null) {
            if(Logger.debug) appendLog("skip c");
            return;
        }

        // Stopped before the task checks so a joined task or a new cache lookup replaces the
        // pending tick; validateStep2 arms it again.
        myTimer.stop();

        if(myWeatherLoadTask != null) {
            if(Logger.debug) appendLog("skip d");
            return;
        }

        String locationId = myRequest.getLocationId();
		String requestId = myRequest.getRequestId();
        String providerId = myRequest.getProviderId();

        // Joining a task already loading the same location, request and provider avoids starting a
        // duplicate download.
        WeatherLoadTask weatherTask = WeatherManager.geti().findWeatherTask(locationId, requestId, providerId);

        if(weatherTask != null) {
            // A finished task would never fire its finish signal, so waiting on it would stall
            // updates.
            if(weatherTask.isFinished()) throw new IllegalStateException("Task is already finished");
            weatherTask.onFinishSignal.add(onWeatherTaskFinish);
            myWeatherLoadTask = weatherTask;
            if(Logger.debug) appendLog("skip e");
            return;
        }

        // The cache answers through a callback; scheduling continues in OnCacheEntityReady.
        WeatherManager.geti().getCache().asyncRequestEntity(myRequest, new OnCacheEntityReady());

    }

    /**
     * Picks one of two outcomes: send a request now, or set the timer for the next update time.
     */
    private void validateStep2(WeatherCacheEntity entity) {
        String locationId = myRequest.getLocationId();
        String requestId = myRequest.getRequestId();
        String providerId = myRequest.getProviderId();

        long nextUpdateTime = 0;

		long downloadTime = 0;

        long delaySec = 0;
        long httpCacheAgeSec = 0;

        long gmtNow = TimeUtils.now();
        boolean debug = Logger.debug;
        if(debug) {
            if(entity == null) {
                appendLog("entity is null");
            } else {
                appendLog("entity.getDownloadTime()=" + entity.getDownloadTime());
            }
        }
        // Reset on each pass; set true only when the cached entity does not match the request, has
        // a future download time or has expired.
        myRequest.ignoreLocalCache = false;
        if(entity == null || entity.getDownloadTime() == null) {
            // send request immediately, because entity does not exist or has no download time
        } else {
            httpCacheAgeSec = entity.getExpireAgeSec();

            String cacheProviderId = entity.getProviderId();
            String cacheStationId = entity.getStationId();

            // A cache entry from another provider or station does not answer this request, so it
            // is reloaded bypassing the local cache.
            if(!Utils.equal(cacheProviderId, myRequest.resolveServerProviderId())
                    || !Utils.equal(cacheStationId, myRequest.getStationId())) {
                if(debug) appendLog("before sendRequest(), cacheProviderId=" + cacheProviderId + ", myRequest.providerId=" + myRequest.getProviderId() + ", cacheStationId=" + cacheStationId + ", myRequest.stationId=" + myRequest.getStationId());
                myRequest.ignoreLocalCache = true;
                sendRequest();
                return;
            } else {
                downloadTime = entity.getDownloadTimeAsDate();
                // A zero download time is replaced by now, so the delay counts from this moment
                // instead of the epoch.
                if(downloadTime == 0) {
                    downloadTime = TimeUtils.now();
                    appendLog("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
                }
            }

            AppException error = entity.getError();
			if(error != null) {
                appendLog("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + error);
                int errorSource = findErrorSource(error.getId());
                // Unlike the task-finish path, the retry count is not incremented here; it only
                // resets when the source changes.
                if(myLastErrorSource != errorSource) {
                    myRetryCount = 0;
					myLastErrorSource = errorSource;
				}
                // Example with the default schedule: count 0 gives 5 s, count 2 gives index 1 so
                // 10 s, count 9 clamps to the last entry, 30 minutes.
                int[] intervals = myServerRetryIntervals;
                if(errorSource == ERROR_SOURCE_LAN) intervals = LAN_RETRY_INTERVALS;
                if(myRetryCount == 0) {
                    delaySec = intervals[0];
                } else {
                    int rc = myRetryCount - 1;
                    delaySec = intervals[((rc > (intervals.length - 1)) ? intervals.length - 1 : rc)];
                }
                appendLog("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + delaySec + ", name=" + name + ", lastTime=" + downloadTime);
			} else {
                // A download time in the future cannot be trusted for scheduling, so the data is
                // reloaded.
                if(downloadTime > gmtNow) {
                    appendLog("before sendRequest(), downloadTime.getTime() > gmtNow.getTime(), downloadTime=" + TimeUtils.formatDate(downloadTime) + ", gmtNow=" + TimeUtils.formatDate(gmtNow) + ", entity.downloadTime=" + entity.getDownloadTime() + ", locationId=" + locationId + ", requestId=" + requestId);
                    myRequest.ignoreLocalCache = true;
                    sendRequest();
                    return;
                }
                // Fresh data waits for a delay that WeatherManager derives from the entity's
                // expire age.
                delaySec = WeatherManager.getUpdateDelaySec(httpCacheAgeSec);
            }

            nextUpdateTime = downloadTime + delaySec * 1000;
        }

        // Zero only when the entity is missing or has no download time, as every other path
        // assigns it.
        if(nextUpdateTime == 0) {
            if(debug) appendLog("WeatherUpdater.validate(), nextUpdateTime is null, before sendRequest()");
            sendRequest();
            return;
        }

        // Example: downloaded at 10:00 with a 1800-second delay gives 10:30; at 10:20 the timer is
        // set to 600000 ms.
        long delay = nextUpdateTime - gmtNow;

        if(debug) appendLog("WeatherUpdater.validate(), name=" + name + ", delay=" + (delay/1000/60) + " min, delay=" + delay + ", nextUpdateTime=" + TimeUtils.formatDate(nextUpdateTime) + ", gmt=" + TimeUtils.formatGmt(TimeUtils.now()) + ", downloadTime=" + TimeUtils.formatDate(downloadTime) + ", downloadTimeText=" + entity.getDownloadTime() + ", httpCacheAgeSec=" + httpCacheAgeSec);

        if(delay <= 0) {
            appendLog("delay <= 0, sendRequest(), delay=" + delay);

            if(debug) appendLog("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay);
            myRequest.ignoreLocalCache = true;
            sendRequest();
            return;
        }

        // When it fires, tick calls validate(), which reads the cache again rather than loading
        // directly.
        myTimer.setDelay(delay);
        myTimer.start();
    }

    private class OnCacheEntityReady implements WeatherCacheEntity.Callback {

        @Override
        public void run(WeatherCacheEntity entity) {
            // myLocation is null after dispose, so a late callback does nothing.
            if(myLocation == null) return;

            if(Logger.debug) appendLog("WeatherUpdater.OnCacheEntityReady()");

            // A background geolocation first checks the best transient entity, so a fresh one can
            // defer this update.
            if(myLocation.isGeoLocation() && background) {
                myLocation.getManager().findBestTransientWeatherEntity(true, myRequest.getRequestId(), new OnBestWeatherEntityReady(entity));
            } else {
                validateStep2(entity);
            }
        }

    }

    /**
     * Holds the location's own cache entity so it can fall back to validateStep2 when the best
     * entity is absent or not updated.
     */
    private class OnBestWeatherEntityReady implements WeatherCacheEntity.Callback {

        private WeatherCacheEntity entity;

        public OnBestWeatherEntityReady(WeatherCacheEntity entity) {
            this.entity = entity;
        }

        @Override
        public void run(WeatherCacheEntity bestWeatherEntity) {
            if(myLocation == null) return;

            long now = TimeUtils.now();

            if(Logger.debug) appendLog("WeatherUpdater.OnBestWeatherEntityReady(), bestWeatherEntity=" + bestWeatherEntity);
            if(bestWeatherEntity == null || !bestWeatherEntity.isUpdated()) {
                validateStep2(entity);
                return;
            }

            // the best entity is fresh, so defer the update until it expires
            long downloadTime = bestWeatherEntity.getDownloadTimeAsDate();
            if (downloadTime == 0) {
                throw new IllegalStateException("downloadTime is NaN");
            }

            // Same formula as validateStep2: download time plus a delay derived from the expire
            // age.
            long delaySec = WeatherManager.getUpdateDelaySec(bestWeatherEntity.getExpireAgeSec());
            long nextUpdateTime = downloadTime + delaySec * 1000;
            long delay = nextUpdateTime - now;
            if (Logger.debug) {
                appendLog("WeatherUpdate, Deferring because bestWeatherEntity is updated, delay=" + (delay / 1000) + " sec, bestWeatherEntity.locationId=" + bestWeatherEntity.getLocationId());
                // In debug builds, a negative delay is reported.
                if (delay < 0) {
                    Crashlytics.setLong("delay", delay);
                    Crashlytics.setString("gmtNow", TimeUtils.formatDate(now));
                    Crashlytics.setString("downloadTime", TimeUtils.formatDate(downloadTime));
                    Crashlytics.setString("nextUpdateTime", TimeUtils.formatDate(nextUpdateTime));
                    Crashlytics.setLong("bestWeatherEntity.getExpireAgeSec()", bestWeatherEntity.getExpireAgeSec());
                    Crashlytics.logException(new IllegalStateException("WeatherUpdater, delay < 0"));
                    delay = 5 * 60 * 1000;// next check later
                }
            }
            // Applied in every build; debug builds additionally report the negative value before
            // this line.
            if (delay < 0) delay = 5 * 60 * 1000;// next check later

            myTimer.setDelay(delay);
            myTimer.start();
        }

    }
    
    /**
     * The finish listener is attached before start so the completion is not missed.
     */
    private void sendRequest() {
		if(Logger.debug) appendLog("WeatherUpdater.sendRequest(), name="+name+", request...\n" + myRequest + ", retryCount=" + myRetryCount);
        debugRequestsCount++;

        myRequest.background = background;
        myRequest.clientItem = myLocation.clientItem;

        WeatherLoadTask task = new WeatherLoadTask(myRequest);
        task.setName(task.getName() + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread());
        myWeatherLoadTask = task;
        task.onFinishSignal.add(onWeatherTaskFinish);
        try {
            task.start();
        } catch (OutOfMemoryError e) {
            double lifeTime = System.currentTimeMillis() - debugInitTime;
            lifeTime /= 1000 * 60 * 60;
            String message = "Looks like too many download threads, requestCount=" + debugRequestsCount + ", lifeTime=" + lifeTime + " hours";
            message += "\ncaused by " + Utils.stackTraceToString(e);
            throw new RuntimeException(message);
        }
	}
	
	/**
	 * Maps an error id to a retry category; null means success and any unmatched id falls to
	 * UNKNOWN.
	 */
	private int findErrorSource(String errorId) {
        if(errorId == null) return ERROR_SOURCE_NO;
        
        if(Utils.equal(errorId, "java.net.UnknownHostException")) return ERROR_SOURCE_LAN;
        
        if(Utils.equal(errorId, "noConnection")) return ERROR_SOURCE_NO_CONNECTION;
        
        return ERROR_SOURCE_UNKNOWN;
    }

    /**
     * Work is posted through the dispatcher. Retry and loop counters reset only when location,
     * provider or station differ from the current request.
     */
    public void setRequest(final WeatherRequest request) {
        mySetRequestTrace = new Exception();
        RsSystemContext.getInstance().dispatcher.post(() -> {
            if(!(myRequest != null
                        && Utils.equal(myRequest.getLocationId(), request.getLocationId())
                        && Utils.equal(myRequest.getProviderId(), request.getProviderId())
                        && Utils.equal(myRequest.getStationId(), request.getStationId())))
                {
                    myRetryCount = 0;
                    // A new request starts a fresh loop-detection window so its first validations
                    // do not count against the old one.
                    myInifiniteLoopCheckStart = System.currentTimeMillis();
                    myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
                    if(Logger.debug) {
                        Logger.logDebug("setRequest(), myInifiniteLoopCheckStart=" + TimeUtils.formatDate(myInifiniteLoopCheckStart) + ", myInfiniteLoopCounter=" + myInfiniteLoopCounter);
                    }
                }
                myRequest = request;
                if (Logger.debug) {
                    appendLog("WeatherUpdater.setRequest(), main thread, locationId=" + request.getLocationId());
                }
                validate();
                return null;
        });
    }
    
    /**
     * Replaces the schedule for non-UnknownHostException errors; the array is held by reference.
     */
    public void setServerRetryIntervals(int[] value) {
        myServerRetryIntervals = value;
	}
	
	/**
	 * Handles connectivity broadcasts; only a real change of connected state leads to
	 * re-validation.
	 */
	private void onConnectivityAction(Context context) {
	    
        if(!myIsConnectionDetectionSupported) {
            myRetryCount = 0;
            if(Logger.debug) appendLog("WeatherUpdater.onConnectivityAction(), not supported");
            validate();
            return;
        }
        
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		
		// Repeated broadcasts with an unchanged state are ignored.
		if(myIsConnected == isConnected) return;

        if(Logger.debug) appendLog("WeatherUpdater.onConnectivityAction(), connected="+isConnected+", name=" + name + ", activeNetwork=" + activeNetwork + ", extraInfo=" + (activeNetwork != null ? activeNetwork.getExtraInfo() : null));

		myIsConnected = isConnected;
		if(myIsConnected) {
			// Without this reset a long retry interval from earlier errors would delay the first
			// load after reconnecting.
			myRetryCount = 0; // prevent sleep after connecting, if retryCount is big (could be from last error)
        }
        
        appendLog("WeatherUpdater.onConnectivityAction(), end");

		validate();
    }

    /**
     * Updates the connection baseline only; no validate() is triggered here.
     */
    public void setConnectionDetectionSupported(boolean value) {
        if(myIsConnectionDetectionSupported == value) return;
        myIsConnectionDetectionSupported = value;
        if(myIsConnectionDetectionSupported) {
            myIsConnected = RsSystemContext.getInstance().isNetworkConnected();
        } else {
            myIsConnected = true;
        }
    }

    /**
     * Lines accumulate in myInfiniteLoopLog until validate() resets its window. Milliseconds are
     * not zero-padded, so 7 ms prints as ".7".
     */
    private void appendLog(String message) {
        Logger.logDebug(message);
        StringBuffer sb = new StringBuffer();
        long ms = TimeUtils.nowMs();
        sb.append(TimeUtils.formatTime(ms)).append(".").append(ms % 1000).append(" ").append(message).append("\n");
        myInfiniteLoopLog += sb;
    }
}
