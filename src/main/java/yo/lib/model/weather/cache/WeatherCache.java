/*
 * Keeps an in-memory map of weather cache entities keyed by location, request type and provider,
 * fills it from download results, and writes changed entities to disk as JSON files. Download
 * results enter through afterWeatherDownload, which routes to error or success handling; on
 * success the current, nowcasting or forecast model is stored with its HTTP max age and the entity
 * is marked save-pending. A deferred validate action then purges expired entities, at most once
 * per 24 hours, and saves only save-pending entities through a composite task of per-file disk
 * writes. Only one save task runs at a time, and a save requested meanwhile is rerun when it
 * finishes. put, putEntity, getEntity, save and afterWeatherDownload throw unless called on the
 * main thread.
 */
package yo.lib.model.weather.cache;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonDiskSaveTask;
import rs.lib.json.JsonUtils;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.database.IOExecutor;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.ForecastWeatherModel;

public class WeatherCache {
	public static final String CACHE_FILE_EXTENSION = ".json";
	private static final String LOG_TAG = "WeatherCache";
	/**
	 * Save task currently in flight, or null; while non-null, save() only sets myIsSavePending
	 * instead of starting a second task.
	 */
	private Task myRunningSaveTask;
	private boolean myIsSavePending;
	/**
	 * Millisecond time of the last purge; it starts at 0, so the first purge after construction
	 * always scans the map.
	 */
	private long myLastPurgeGmt;
	/**
	 * 24 hours
	 */
	private static final int MAX_AGE_LIMIT_SEC = 3600 * 24;
	/**
	 * 1 DAY
	 */
	private static long CURRENT_WEATHER_EXPIRATION_MS = 24 * 3600 * 1000L;
	/**
	 * 5 days
	 */
	private static long FORECAST_WEATHER_EXPIRATION_MS = 5 * 24 * 3600 * 1000L;
	public UsedLocationIdsProvider usedLocationIdsProvider;
	/**
	 * Run through myValidateAction. Expired entities are dropped from the map first, then whatever
	 * is still save-pending is written.
	 */
	private final Runnable onValidate = () -> {
		purgeEntities();
		save();
	};
	/**
	 * Detaches itself from the finished task. If a save was requested during the run, it builds a
	 * new task from the entities pending now and listens again; otherwise it clears
	 * myRunningSaveTask so the next save() starts at once.
	 */
	private EventListener<Event> onSaveTaskFinish = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			Logger.logDebug("WeatherCache.onSaveTaskFinish()");
			myRunningSaveTask.onFinishSignal.remove(onSaveTaskFinish);
			if (myIsSavePending) {
				myIsSavePending = false;
				log("restarting save task ...");
				myRunningSaveTask = new SaveTask(getEntitiesForSaving());
				myRunningSaveTask.setName("myRunningSaveTask");
				myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
				try {
					myRunningSaveTask.start();
				} catch (OutOfMemoryError ignored) {
					Logger.analyticsAssert("WeatherCache, myRunningSaveTask.start(), OutOfMemory");
				}

				return;
			}

			myRunningSaveTask = null;
		}
	};
	public Signal onWeatherChange = new Signal();
	public Signal onSaveTaskLaunch = new Signal<>();
	private String path = null;

	/**
	 * Keys come from createCacheKey. A ConcurrentHashMap lets purgeEntities remove entries while
	 * iterating keySet() without a ConcurrentModificationException.
	 */
	private Map<String, WeatherCacheEntity> myEntityMap = new ConcurrentHashMap();
	private final rs.lib.thread.DeferredRunnable myValidateAction;

	public WeatherCache() {
		myValidateAction = new rs.lib.thread.DeferredRunnable(onValidate, "WeatherCache.validate", RsSystemContext.getInstance().dispatcher);
	}

	private void purgeEntities() {
		Utils.flushWorkerQueue();

		// Throttles purging to once per 24 hours. For example, a purge at 10:00 makes a validate
		// at 18:00 the same day return here without scanning.
		if (System.currentTimeMillis() - myLastPurgeGmt < 24 * 3600 * 1000) {
			return;
		}
		Logger.logFormattedIfDebug(LOG_TAG, "purgeEntities: ");
		int purgedCount = 0;
		for (String id : myEntityMap.keySet()) {
			WeatherCacheEntity entity = myEntityMap.get(id);
			// Forecast entities expire 5 days after download; every other request id, including
			// current and nowcasting, expires after 1 day. A current entity downloaded 25 hours
			// ago gives 25 h >= 24 h and is removed.
			long expiration = CURRENT_WEATHER_EXPIRATION_MS;
			if ("forecast".equals(entity.getRequestId())) {
				expiration = FORECAST_WEATHER_EXPIRATION_MS;
			}
			if (System.currentTimeMillis() - entity.getDownloadTimeAsDate() >= expiration) {
				Logger.logFormattedIfDebug(LOG_TAG, "purgeEntities: purging %s", id);
				myEntityMap.remove(id);
				purgedCount++;
			}
		}
		myLastPurgeGmt = System.currentTimeMillis();
		Logger.logFormatted(LOG_TAG, "purgeEntities: purged %d. Entity count %d", purgedCount, myEntityMap.size());
	}

	private void save() {
		Logger.logFormatted(LOG_TAG, "WeatherCache.save()");
		if (!RsSystemContext.getInstance().isOnMainThread()) {
			throw new RuntimeException("Not main thread");
		}

		// A save while one is running is not queued per call; repeated calls collapse into a
		// single rerun from onSaveTaskFinish.
		if (myRunningSaveTask != null) {
			log("save: Attemt to save while saving");
			myIsSavePending = true;
			return;
		}

		myRunningSaveTask = new SaveTask(getEntitiesForSaving());
		myRunningSaveTask.setName("myRunningSaveTask");
		myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
		// run
		try {
			myRunningSaveTask.start();
		} catch (OutOfMemoryError ignored) {
		}
	}

	/**
	 * Collects only save-pending entities and clears their flag, so each change is written once. A
	 * change made after this call sets the flag again and is picked up by the next save. If
	 * nothing is pending, the list is empty.
	 */
	private List<WeatherCacheEntity> getEntitiesForSaving() {
		Map<String, WeatherCacheEntity> map = myEntityMap;
		List<WeatherCacheEntity> result = new ArrayList<WeatherCacheEntity>(map.size());
		for (String key : map.keySet()) {
			WeatherCacheEntity entity = map.get(key);
			if (!entity.isSavePending()) {
				continue;
			}
			result.add(myEntityMap.get(key));
			entity.setSavePending(false);
		}

		log("getUpdatedEntities: total=%d, updated=%d", map.size(), result.size());

		return result;
	}

	/**
	 * Uses the entity's location id as stored, without normalizeId. It only drops the entry from
	 * memory; no save is scheduled and no change event is dispatched.
	 */
	public void removeEntity(WeatherCacheEntity entity) {
		Logger.logFormattedIfDebug(LOG_TAG, "removeEntity: %s", entity);

		myEntityMap.remove(createCacheKey(entity));
	}

	public void afterWeatherDownload(WeatherDownloadTask task) {
		// Cancelled downloads are ignored before the main-thread check. The checks then run in
		// order: error, null response, missing "weather" object, and only then success.
		if (task.isCancelled()) {
			return;
		}
		if (!RsSystemContext.getInstance().isOnMainThread()) {
			throw new RuntimeException("Not main thread");
		}
		WeatherRequest request = task.getRequest();
		String id = request.getLocationId();
		String requestId = request.getRequestId();
		String providerId = request.getProviderId();


		JSONObject response = task.getJson();
		if (Logger.debug) {
			Logger.logDebug("WeatherCache.update(), locationId=" + id + ", requestId=" + requestId + ", providerId=" + providerId);
		}
		AppException error = task.getError();
		if (error != null) {
			onWeatherDownloadError(task);
			return;
		}
		if (response == null) {
			String text = "url=" + task.getUrl() + ", error=" + error + ", task.cancelled=" + task.isCancelled();
			// With throwOnNullResponse set, a null response without an error is fatal; otherwise
			// it is only reported as an analytics event.
			if (Logger.throwOnNullResponse) {
				throw new RuntimeException("WeatherCache.update(), response is null" + "\n" + text);
			}
			Logger.logAnalyticsEvent("WeatherCache.update(), response is null", text);
			return;
		}

		JSONObject weather = JsonUtils.getObject(response, "weather");
		if (weather == null) {
			String data = "weather is null, response...\n" + ((response != null) ? response.toString() : "null") + ", response.data...\n" + task.debugGetData() + "\nurl=" + task.getUrl();
			Crashlytics.logException(new IllegalStateException(data));
			return;
		}
		onWeatherDownloadSuccess(request, response);
	}

	private void onWeatherDownloadError(WeatherDownloadTask task) {
		// Creates the entity if needed and records the error and download time, but leaves its
		// weather model and successful download time as they were. Earlier data therefore stays
		// available alongside the error.
		WeatherRequest request = task.getRequest();
		AppException error = task.getError();
		long serverTime = TimeUtils.getTimeGmt();

		WeatherCacheEntity entity = getEntity(request, true);
		entity.setError(error);
		entity.setDownloadTime(serverTime);
		entity.setStationId(request.getStationId());

		// Marking the entity pending and scheduling validate makes the error state reach disk on
		// the next save.
		entity.setSavePending(true);
		myValidateAction.scheduleOnController();

		WeatherChangeEvent e = new WeatherChangeEvent(request.getLocationId(), request.getRequestId(), request.getProviderId());
		onWeatherChange.dispatch(e);
	}

	/**
	 * Save weather data in weather cache, dispatch about change
	 *
	 */
	public void onWeatherDownloadSuccess(WeatherRequest request, JSONObject response) {

		// The station block is parsed only for "current" requests. The provider id the server
		// reports, not the one requested, is used for server location info and for the change
		// event.
		String requestId = request.getRequestId();
		String locationId = request.getLocationId();
		JSONObject weather = JsonUtils.getObject(response, "weather");

		JSONObject serverProvider = JsonUtils.getObject(weather, "provider");
		String serverProviderId = JsonUtils.getString(serverProvider, "id");
		StationInfo station = null;
		if (Utils.equal(requestId, "current")) {
			JSONObject stationJson = JsonUtils.getObject(weather, "station");
			station = StationInfo.fromJson(stationJson);
		}
		// A response without a provider id is fatal. The request is attached to the crash report
		// first.
		if (serverProviderId == null) {
			Crashlytics.setString("request", request.toString());
			throw new IllegalStateException("serverProviderId is null");
		}
		updateServerLocationInfo(request, serverProviderId, station);

		if ("current".equals(requestId)) {
			CurrentWeatherModel weatherModel = new CurrentWeatherModel();
			weatherModel.readJson(weather);
			updateCacheEntity(request, response, weatherModel);

			JSONObject nowcasting = JsonUtils.getObject(response, "nowcasting");
			boolean hasNowcasting = nowcasting != null;
			// A current response may also carry a "nowcasting" block. It is stored as a separate
			// entity under request id "nowcasting" with the same requested provider id.
			if (hasNowcasting) {
				WeatherRequest nowcastingRequest = new WeatherRequest(locationId, "nowcasting");
				nowcastingRequest.setProviderId(request.getProviderId());
				ForecastWeatherModel nowcastingModel = new ForecastWeatherModel();
				nowcastingModel.readJson(weather, nowcasting);
				updateCacheEntity(nowcastingRequest, response, nowcastingModel);
			}
		} else if ("forecast".equals(requestId)) {
			ForecastWeatherModel model = new ForecastWeatherModel();
			model.readJson(weather);
			long modelTime = model.getUpdateTime();
			long serverTime = TimeUtils.getTimeGmt();
			// 48 * 3600 * 1000 = 172,800,000 ms, which still fits in an int. A forecast older than
			// that is only reported and is still stored.
			if (serverTime - modelTime > 48 * 3600 * 1000) {
				String msg = "ForecastWeatherModel update time is older than 2 days, updateTime=" + modelTime + ", gmt=" + serverTime;
				Logger.analyticsAssert(msg);
			}

			updateCacheEntity(request, response, model);
		} else {
			throw new IllegalArgumentException("Unknown request type " + requestId);
		}
		// All entities for this response are already marked pending, so a single validate run
		// purges and saves them, and a single event is dispatched.
		myValidateAction.scheduleOnController();
		WeatherChangeEvent e = new WeatherChangeEvent(locationId, requestId, serverProviderId);
		onWeatherChange.dispatch(e);
	}

	/**
	 * Process http headers: set max age
	 *
	 */
	private void updateCacheEntity(WeatherRequest request, JSONObject response, WeatherModel weatherModel) {
		// Server time is used both as the download time and as the successful download time, and
		// any earlier error is cleared.
		long serverTime = TimeUtils.getTimeGmt();

		JSONObject httpHeaders = JsonUtils.getObject(response, "httpHeaders");
		// Without headers, the method returns before put, so the new model is not stored and the
		// entity stays as it was.
		if (httpHeaders == null) {
			Logger.logSevere("WeatherCache.this.fillResponse(), httpHeaders missing");
			return;
		}
		// A missing or unparsable maxAge leaves -1. Large values are clamped: a maxAge of 172800 s
		// becomes 86400 s.
		int maxAgeSec = -1;
		try {
			maxAgeSec = JsonUtils.getInt(httpHeaders, "maxAge");
		} catch (NumberFormatException e) {
			Logger.logSevere("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing");
		}

		if (maxAgeSec > MAX_AGE_LIMIT_SEC) {
			Logger.logAnalyticsEvent("WeatherCache, maxAgeSec is too large", "maxAgeSec=" + maxAgeSec);
			maxAgeSec = MAX_AGE_LIMIT_SEC;
		}

		if (Logger.debug) {
			Logger.logDebug("WeatherCache.update(), before entity.setDownloadTime(), locationId=" + request.getLocationId() + ", requestId=" + request.getRequestId() + ", providerId=" + request.getProviderId() + ", gmt=" + serverTime + ", gmt.toString()=" + WeatherCacheEntity.downloadTimeToString(serverTime));
		}
		// wipe and notify are false because the caller marks the entity pending, schedules
		// validate and dispatches the event once for the whole response.
		WeatherCacheEntity entity = put(request, weatherModel, false, false);
		entity.setError(null);
		entity.setSuccessfulDownloadTime(serverTime);
		entity.setExpireAgeSec(maxAgeSec);
		entity.setDownloadTime(serverTime);
		entity.setStationId(request.getStationId());

		entity.setSavePending(true);
	}

	public WeatherCacheEntity put(WeatherRequest request, WeatherModel weatherModel, boolean wipe, boolean notify) {
		// The key uses the normalized location id and the resolved server provider id. An existing
		// entity is reused, so only its model is replaced and its error and time fields stay. wipe
		// marks it pending and schedules a save; notify dispatches a change event.
		if (!RsSystemContext.getInstance().isOnMainThread()) {
			throw new RuntimeException("Not main thread");
		}
		String providerId = request.resolveServerProviderId();
		String locationId = LocationUtil.normalizeId(request.getLocationId());
		String cacheKey = createCacheKey(LocationUtil.normalizeId(locationId), request.getRequestId(), providerId);
		Map<String, WeatherCacheEntity> map = myEntityMap;
		WeatherCacheEntity entity = map.get(cacheKey);
		if (entity == null) {
			entity = new WeatherCacheEntity(locationId, request.getRequestId(), providerId);
		}
		entity.setWeatherModel(weatherModel);
		map.put(cacheKey, entity);

		if (wipe) {
			entity.setSavePending(true);
			myValidateAction.scheduleOnController();
		}

		if (notify) {
			WeatherChangeEvent e = new WeatherChangeEvent(locationId, request.getRequestId(), providerId);
			onWeatherChange.dispatch(e);
		}
		return entity;
	}

	public void putEntity(WeatherCacheEntity entity) {
		// Replaces whatever entity sits under the same key and dispatches a change. It neither
		// marks the entity pending nor schedules a save.
		if (!RsSystemContext.getInstance().isOnMainThread()) {
			throw new RuntimeException("Not main thread");
		}
		String cacheKey = createCacheKey(LocationUtil.normalizeId(entity.getLocationId()), entity.getRequestId(), entity.getProviderId());
		myEntityMap.put(cacheKey, entity);
		WeatherChangeEvent e = new WeatherChangeEvent(entity.getLocationId(), entity.getRequestId(), entity.getProviderId());
		onWeatherChange.dispatch(e);
	}

	/**
	 * Update server info. Either provider or stationId
	 *
	 */
	private void updateServerLocationInfo(WeatherRequest request, String serverProviderId, StationInfo stationInfo) {
		// Only fills what the request did not fix itself: the provider id when the request named
		// none, and the station when the request named no station id. Changes are applied and
		// flagged as a server delta only when serverInfo reports itself invalid.
		String id = request.getLocationId();
		String requestId = request.getRequestId();
		LocationInfo info = LocationInfoCollection.geti().get(id);
		// A location missing from the collection is reported and left alone; the weather data is
		// still cached by the caller.
		if (info == null) {
			Logger.analyticsAssert("WeatherManager.updateLocationInfo(), info missing, id=" + id);
			return;
		}
		ServerLocationInfo serverInfo = info.getServerInfo();
		if (Utils.equal("current", requestId)) {
			if (request.getProviderId() == null) {
				serverInfo.setProviderId("current", serverProviderId);
			}
			if (request.getStationId() == null) {
				serverInfo.setStationInfo(stationInfo);
			}
		} else if (Utils.equal("forecast", requestId)) {
			if (request.getProviderId() == null) {
				serverInfo.setProviderId("forecast", serverProviderId);
			}
		}
		if (serverInfo.isInvalid()) {
			if (Logger.debug) {
				Logger.logDebug("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=" + id);
			}
			serverInfo.apply();
			info.requestDelta().server = true;
			info.apply();
		}
	}

	private JSONObject createErrorNode(Exception exception) {
		JSONObject result = new JSONObject();
		try {
			String id = exception.getClass().getName();
			if (exception instanceof AppException) {
				id = ((AppException) exception).getId();
			}
			result.put("id", id);
			result.put("message", exception.getMessage());
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike put, the key uses the request's location id without normalizeId. It returns the
	 * existing entity, creates and stores a fresh one when createIfMissing is set, or otherwise
	 * returns null.
	 */
	public WeatherCacheEntity getEntity(WeatherRequest request, boolean createIfMissing) {
		String providerId = request.resolveServerProviderId();
		if (!RsSystemContext.getInstance().isOnMainThread()) {
			throw new RuntimeException("Not main thread");
		}

		String cacheKey = createCacheKey(request.getLocationId(), request.getRequestId(), providerId);
		Map<String, WeatherCacheEntity> map = myEntityMap;
		if (map.containsKey(cacheKey)) {
		} else {
			WeatherCacheEntity entity = map.get(cacheKey);
			if (entity == null && createIfMissing) {
				entity = new WeatherCacheEntity(request.getLocationId(), request.getRequestId(), providerId);
				map.put(cacheKey, entity);
			}
		}
		return map.get(cacheKey);

	}

	/**
	 * Loading runs in WeatherLoadFromCacheTask. The callback receives whatever entity the task
	 * produced once it finishes, and may itself be null.
	 */
	public void asyncRequestEntity(WeatherRequest request, final WeatherCacheEntity.Callback callback) {
		if (request == null) {
			throw new IllegalStateException("request is null");
		}
		final WeatherLoadFromCacheTask task = new WeatherLoadFromCacheTask(request);
		task.onFinishCallback = e -> {
			WeatherCacheEntity entity = task.getEntity();
			if (callback != null) {
				callback.run(entity);
			}
		};
		task.start();
	}

	public static final String createCacheFileName(WeatherCacheEntity entity) {
		return createCacheFileName(entity.getLocationId(), entity.getRequestId(), entity.getProviderId());
	}

	/**
	 * The "gn:" prefix is stripped only when the key starts with it. For example, ("gn:123",
	 * "current", "p") gives key "gn:123_current_p" and file "123_current_p.json".
	 */
	public static final String createCacheFileName(String locationId, String requestId, String providerId) {
		String key = createCacheKey(locationId, requestId, providerId);
		return key.startsWith("gn:") ? key.replace("gn:", "") + ".json" : key + ".json";
	}

	public static File getCacheDir(Context context) {
		return new File(context.getCacheDir(), "weather");
	}

	private String createCacheKey(WeatherCacheEntity entity) {
		return createCacheKey(entity.getLocationId(), entity.getRequestId(), entity.getProviderId());
	}

	/**
	 * A null provider leaves the suffix off: ("x", "forecast", null) gives "x_forecast".
	 */
	public static String createCacheKey(String locationId, String requestId, String providerId) {
		String result = locationId + "_" + requestId;
		if (providerId != null) {
			result += "_" + providerId;
		}
		return result;
	}

	private void log(String text, Object... args) {
		Logger.logFormattedIfDebug(LOG_TAG, text, args);
	}

	/**
	 * Event of type "change". After a successful download, providerId is the server-reported id,
	 * not the requested one.
	 */
	public static class WeatherChangeEvent extends Event {
		public String locationId;
		public String requestId;
		public String providerId;

		public WeatherChangeEvent(String locationId, String requestId, String providerId) {
			super("change");
			this.locationId = locationId;
			this.requestId = requestId;
			this.providerId = providerId;
		}
	}

	public static abstract class UsedLocationIdsProvider {
		public abstract Set<String> provideUsedLocationIds();
	}

	/**
	 * Builds one JsonDiskSaveTask per entity. Each entity is serialized with toJson on the
	 * constructing thread, while the disk writes run on the IO executor. Files go under the
	 * "weather" folder of the app cache dir, which is created if missing.
	 */
	private class SaveTask extends rs.lib.task.CompositeTask {

		private final List<WeatherCacheEntity> myEntities;

		public SaveTask(List<WeatherCacheEntity> entities) {
			myEntities = entities;
			Context context = RsSystemContext.getInstance().getContext();
			for (int i = 0; i < myEntities.size(); i++) {
				WeatherCacheEntity entity = myEntities.get(i);
				File file = new File(getCacheDir(context), createCacheFileName(entity));
				file.getParentFile().mkdirs();
				JsonDiskSaveTask task = new JsonDiskSaveTask(file.getAbsolutePath(), entity.toJson());
				task.setExecutor(IOExecutor.geti().getExecutor());
				add(task);
			}
		}

		/**
		 * Announces the launch on onSaveTaskLaunch before the child writes start.
		 */
		@Override
		protected void doStart() {
			TaskEvent e = new TaskEvent("start");
			e.setTarget(this);
			onSaveTaskLaunch.dispatch(e);
			super.doStart();
		}
	}
}
