/*
 * Brings weather for one request up to date, downloading only when the cache cannot serve it.
 * doStart first joins an existing task for the same location, request and provider, forwarding
 * that task's progress and outcome. Otherwise it registers with WeatherManager and gets the cache
 * entity from memory or from the cache file. onCacheEntityReady then either finishes or starts a
 * WeatherDownloadTask. An optional timeout ends the task with an error. doFinish detaches every
 * listener, cancels an unfinished download and stops the timer. It reports to WeatherManager only
 * when this task was not joined to another one.
 */
package yo.lib.model.weather;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtils;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherCacheFileLoadTask;

public class WeatherLoadTask extends Task {
	private WeatherRequest myRequest;
	private WeatherLoadTask myPendingTask;
	private WeatherDownloadTask myDownloadTask;
	private WeatherCacheEntity myCacheEntity;
	private Timer myTimeoutTimer;
	/**
	 * A timeout of 0 means no timer at all. startTimeoutTimer throws on 0, so each caller checks
	 * myTimeoutMs first.
	 */
	private static final long DEFAULT_TIMEOUT = 0;
	private long myTimeoutMs = DEFAULT_TIMEOUT;

	public WeatherLoadTask(WeatherRequest request) {
		setThread(RsSystemContext.getInstance().dispatcher.getThread());
		myName = "WeatherLoadTask, request=" + request.getRequestId();
		myLabel = rs.lib.locale.Platform.translate("Updating weather");
		myRequest = request;
		// A missing clientItem is only logged to Crashlytics; construction still goes on.
		if (request.clientItem == null) {
			Crashlytics.setString("request", "" + request);
			Crashlytics.logException(new IllegalStateException("clientItem missing"));
		}
	}
	
	@Override
	protected boolean doNeed() {
		if (myRequest.ignoreLocalCache) {
			return true;
		}
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(myRequest, false);
		if (entity == null) {
			return true;
		}
		
		// For example, a cached entity that is updated and has no error makes the task
		// unnecessary. A stale entity, or one with an error, makes it run.
		return !entity.isUpdated() || entity.getError() != null;
	}
	
	@Override
	protected void doStart() {
		log("doStart: %s", myRequest);
		WeatherLoadTask existing = WeatherManager.geti().findWeatherTask(myRequest.getLocationId(), myRequest.getRequestId(), myRequest.getProviderId());
		// Joining an existing task avoids a second download for the same key. This task then never
		// calls handleWeatherTaskLaunch, which matches the check in doFinish.
		if (existing != null) {
			if (myTimeoutMs != 0) {
				startTimeoutTimer();
			}
			myPendingTask = existing;
			myPendingTask.onProgressSignal.add(this.onPendingLoadProgress);
			myPendingTask.onFinishSignal.add(this.onPendingLoadFinish);
			return;
		}
		WeatherManager.geti().handleWeatherTaskLaunch(this);
		
		// The in-memory entity is used directly. Only when it is missing is the file read, through
		// onCacheEntityTaskFinish.
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(myRequest, false);
		if (entity != null) {
			onCacheEntityReady(entity);
			return;
		}
		
		WeatherCacheFileLoadTask task = new WeatherCacheFileLoadTask(myRequest);
		task.onFinishCallback = onCacheEntityTaskFinish;
		task.start();
	}
	
	private void onCacheEntityReady(WeatherCacheEntity e) {
		// A download is chosen when there is no entity, it is not updated, it carries an error, or
		// the request ignores the local cache. Any other case finishes at once.
		if (e == null || !e.isUpdated() || e.getError() != null || myRequest.ignoreLocalCache) {
			// check connection
			if (!RsSystemContext.getInstance().isNetworkConnected()) {
				errorFinish(new AppException("noConnection", "No connection"));
				return;
			}
			String s = "WeatherLoadTask before downloadWeather(), ignoreLocalCache=" + myRequest.ignoreLocalCache;
			if (e != null) {
				s = s + ", isUpdated=" + e.isUpdated()+ ", error=" + e.getError()+ ", entity.nextUpdateTime=" + rs.lib.time.Moment.format(e.getNextUpdateTime())+ ", gmtNow=" + rs.lib.time.Moment.format(System.currentTimeMillis());
			}
			Logger.logDebug(s);
			downloadWeather();
			return;
		}
		done();
	}

	/**
	 * initiate download when no pending download task found
	 */
	private void downloadWeather() {
		log("downloadWeather:");
		if (myTimeoutMs != 0) {
			startTimeoutTimer();
		}
		WeatherDownloadTask task = new WeatherDownloadTask(myRequest);
		// The download's construction stack is chained to this task's one, so a failure can be
		// traced back to this load.
		task.constructionStack.initCause(constructionStack);
		task.setName("WeatherDownloadTask from WeatherLoadTask, requestId=" + myRequest.getRequestId());
		myDownloadTask = task;
		myDownloadTask.onProgressSignal.add(onWeatherDownloadProgress);
		myDownloadTask.onFinishSignal.add(onWeatherDownloadFinish);
		myDownloadTask.start();
	}
	
	private FinishCallback onCacheEntityTaskFinish = new FinishCallback() {

		@Override
		public void onFinish(TaskEvent e) {
			WeatherCacheFileLoadTask task = (WeatherCacheFileLoadTask)e.getTask();
			WeatherCacheEntity entity = task.getEntity();
			// A missing or unreadable file yields a blank entity keyed by the request's
			// getProviderId. It is cached before the decision in onCacheEntityReady.
			if (entity == null) {
				entity = new WeatherCacheEntity(myRequest.getLocationId(), myRequest.getRequestId(), myRequest.getProviderId());
			}
			WeatherManager.geti().getCache().putEntity(entity);
			WeatherLoadTask.this.onCacheEntityReady(entity);
		}
	};

	@Override 
	protected void doFinish(TaskEvent e) {
		log("doFinish");
		if (myDownloadTask != null) {
			myDownloadTask.onProgressSignal.remove(onWeatherDownloadProgress);
			myDownloadTask.onFinishSignal.remove(onWeatherDownloadFinish);
			// A download that has already finished is left alone; only a running one is cancelled.
			if (!myDownloadTask.isFinished()) {
				myDownloadTask.cancel();
			}
		}
		if (myTimeoutTimer != null) {
			myTimeoutTimer.tickEvent.remove(onTimeout);
			myTimeoutTimer.stop();
			myTimeoutTimer = null;
		}
		// Only a task that registered through handleWeatherTaskLaunch reports its finish. A joined
		// task just unhooks from the task it was following.
		if (myPendingTask == null) {
			WeatherManager.geti().handleWeatherTaskFinish(e);
		}
		else {
			myPendingTask.onProgressSignal.remove(onPendingLoadProgress);
			myPendingTask.onFinishSignal.remove(onPendingLoadFinish);
			myPendingTask = null;
		}
		myDownloadTask = null;
	}
	
	private EventListener onPendingLoadProgress = (EventListener<Event>) (Event e)-> {
		TaskEvent event = (TaskEvent)e;
		progress(event.units, event.totalUnits);
	};
	
	private EventListener onPendingLoadFinish = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			Task task = myPendingTask;
			// Cancellation of the followed task cancels this one if it is still running. An error
			// is passed on unchanged, and anything else counts as success.
			if (task.isCancelled()) {
				if (myIsRunning) {
					cancel();
				}
				return;
			}
			if (task.getError() != null) {
				errorFinish(task.getError());
				return;
			}
			done();
		}
	};

	private EventListener onWeatherDownloadProgress = (EventListener<Event>) (Event e)-> {
		// Progress from the download is no longer forwarded once this task has been cancelled.
		if (myIsCancelled) {
			return;
		}
		TaskEvent event = (TaskEvent)e;
		progress(event.units, event.totalUnits);
	};

	private EventListener onWeatherDownloadFinish = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			// The cache takes in the download result before the error is examined, so a failed
			// download also reaches afterWeatherDownload.
			checkWeather(myDownloadTask);
			WeatherManager.geti().getCache().afterWeatherDownload(myDownloadTask);
			AppException error = myDownloadTask.getError();
			Logger.logDebug("WeatherLoadTask.onWeatherDownloadFinish(), success=" + myDownloadTask.isSuccess() + ", url=" + myDownloadTask.getUrl());
			if (error != null) {
				errorFinish(error);
				return;
			}
			if (myIsCancelled) {
				return;
			}

			done();
		}
	};
	
	private EventListener onTimeout = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			Logger.logDebug("WeatherLoadTask.onTimeout()");
			// A tick that arrives after the task has finished is ignored.
			if (!isRunning()) {
				return;
			}
			AppException exception = new AppException("error", rs.lib.locale.Platform.translate("Update error"));
			exception.setInternalMessage("Timeout expired, ms=" + myTimeoutMs);
			errorFinish(exception);
		}
	};
	
	private void checkWeather(WeatherDownloadTask driver) {
		JSONObject o = driver.getJson();
		String url = driver.getUrl();
		// The JSON and URL are read first, but the checks run only in debug builds.
		if (!Logger.isDebug) {
			return;
		}
		// Only the "forecast" request is checked. Each interval's cloud value and precipitation
		// intensity must come from a fixed set, and any other value throws a RuntimeException
		// carrying the URL.
		if ("forecast".equals(driver.getRequest().getRequestId())) {
			JSONObject weatherObject = JsonUtils.getJsonObject(o, "weather");
			JSONArray list = JsonUtils.getJsonArray(JsonUtils.findJsonObject(weatherObject, "intervals", false), "interval", false);
			if (list != null) {
				int n = list.length();
				for (int i = 0; i < n; i++) {
					JSONObject interval;
					try {
						interval = (JSONObject)list.get(i);
					} catch (JSONException e) {
						// An element that cannot be read is logged, and the rest of the check is
						// abandoned.
						Logger.logException(e);
						return;
					}
					JSONObject sky = JsonUtils.findJsonObject(interval, "sky/clouds", false);
					String cloudValue = JsonUtils.getAttribute(sky, "value");
					if (cloudValue != null && !Utils.equal(cloudValue, "clear") && !Utils.equal(cloudValue, "fair") && !Utils.equal(cloudValue, "partlyCloudy") && !Utils.equal(cloudValue, "mostlyCloudy") && !Utils.equal(cloudValue, "overcast")) {
						throw new RuntimeException("unexpected cloud value, value=\"" + cloudValue + "\"\nurl=" + url);
					}
					sky = JsonUtils.findJsonObject(interval, "sky/precipitation", false);
					if (sky == null) {
						// An interval without precipitation skips only the intensity check.
						continue;
					}
					String intensityValue = JsonUtils.getAttribute(sky, "intensity");
					if (intensityValue != null && !Utils.equal(intensityValue, "unknown") && !Utils.equal(intensityValue, "heavy") && !Utils.equal(intensityValue, "regular") && !Utils.equal(intensityValue, "light")) {
						throw new RuntimeException("unexpected intensity value, value=\"" + intensityValue + "\"\nurl=" + url);
					}
				}
			}
		}
	}
	
	private void startTimeoutTimer() {
		if (myTimeoutMs == 0) {
			throw new RuntimeException("myTimeoutMs is 0");
		}
		if (myTimeoutTimer == null) {
			// The timer is created once and reused by later calls.
			myTimeoutTimer = new Timer(myTimeoutMs, 1);
		}
		myTimeoutTimer.tickEvent.add(onTimeout);
		// Cancelling before start makes each call begin a fresh countdown of myTimeoutMs.
		myTimeoutTimer.cancel();
		myTimeoutTimer.start();
	}
	
	public WeatherRequest getRequest() {
		return myRequest;
	}
	
	public void setTimeoutMs(long value) {
		// The value is read when doStart or downloadWeather starts the timer, so it has to be set
		// before the task starts.
		myTimeoutMs = value;
	}
	
	public WeatherDownloadTask getDownloadTask() {
		return myDownloadTask;
	}
	
	@Override
	public String toString() {
		return "[WeatherLoadTask] " + myRequest.toString() + ", uin=" + getUin();
	}
}
