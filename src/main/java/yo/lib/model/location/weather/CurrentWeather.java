/*
 * Keeps the current-moment weather of one Location in step with the weather cache and tells
 * listeners when it changes. A refresh goes through update(), which posts mainUpdate() to the
 * system dispatcher. mainUpdate() fetches a cache entity, either the manager's best transient
 * entity for a geo location or the cache entry for createRequest(). The callback clones that
 * entity and posts it to the location's thread controller, where threadOnCacheEntityReady() fills
 * weather, restarts the expiry timer and dispatches onChange. Refreshes are triggered by cache
 * changes, provider changes, debug JSON and location changes. dispose() unsubscribes at once but
 * nulls myLocation later on the dispatcher, and posted work checks that null to detect disposal.
 */
package yo.lib.model.location.weather;

import com.crashlytics.android.Crashlytics;

import kotlin.TypeCastException;

import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.AppException;
import rs.lib.RsSystemContext;
import rs.lib.event.ChangeEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.core.deferred.Controller;
import rs.lib.task.ChildTaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;

public final class CurrentWeather {
	private static final String LOG_TAG = "CurrentWeather";
	/**
	 * 3 hours
	 */
	private static final long DEFAULT_EXPIRATION_AGE_SEC = 3 * 60 * 60;
	/**
	 * 8 hours
	 */
	private static final long PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 8 * 60 * 60;
	/**
	 * 80 minutes
	 */
	private static final long PWS_EXPIRATION_AGE_SEC = 80 * 60;
	/**
	 * Set to null by dispose() on the dispatcher; every posted callback tests it to stop work
	 * after disposal.
	 */
	private Location myLocation;
	/**
	 * Thread on which weather content is applied and events are dispatched.
	 */
	private Controller myThreadController;
	/**
	 * Changed in place by setContent/setError/apply, and cleared when no usable model arrives.
	 */
	public MomentWeather weather;
	private WeatherLink myWeatherLink;
	private WeatherUpdater myAutoUpdater;
	/**
	 * One-shot timer whose tick sets the expired flag; updateExpired() sets its delay.
	 */
	private Timer myExpirationTimer;
	public Signal onChange;
	public Signal onNewTask;
	/**
	 * onChange is dispatched only when this flag actually flips.
	 */
	private boolean myIsExpired = false;
	private String myProviderId;
	/**
	 * Read on the next updateExpired(): true widens the expiry window from 3 to 8 hours. Setting
	 * it does not trigger a refresh.
	 */
	public boolean presentationSafeExpirationAge = false;
	private String myLastResponseProviderId;
	/**
	 * When non-null, any cache entity is replaced by one built from this JSON.
	 */
	private JSONObject myDebugJson;
	private boolean myIsAutoUpdate = false;

	/**
	 * Receives every new load task from WeatherManager and forwards only the tasks loading this
	 * location's current weather.
	 */
	public EventListener onLoadTaskLaunch = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (myLocation == null) return; // disposed
	
			WeatherLoadTask task = (WeatherLoadTask)((ChildTaskEvent)event).getTask();
			WeatherRequest request = task.getRequest();
			String locationId = request.getLocationId();
			String requestId = request.getRequestId();
			String providerId = request.getProviderId();
			// All three must match, so a forecast task or a task for another provider of the same
			// location is dropped.
			boolean isMy = Utils.equal(locationId, getResolvedId()) && Utils.equal(requestId, "current") && Utils.equal(providerId, myLocation.getProviderId("current"));
			if (!isMy) return;
			ChildTaskEvent e = new ChildTaskEvent(task);
			onNewTask.dispatch(e);
		}
	};

	public MomentWeather getWeather() {
		return weather;
	}
	
	public boolean have() {
		return weather.have;
	}
	
	/**
	 * Returns provider id resolved by the location for current weather
	 */
	public String resolveProviderId() {
		return myLocation.resolveProviderId("current");
	}
	
	public WeatherLink getWeatherLink() {
		return myWeatherLink;
	}
	
	public long getUpdateTime() {
		// Milliseconds, since updateExpired() divides the difference from the current time by 1000
		// to get seconds; 0 means no data.
		return weather.updateTime.value;
	}
	
	/**
	 * Returns resolved id of this location.
	 */
	private String getResolvedId() {
		return myLocation.getResolvedId();
	}
	
	public String getLastResponseProviderId() {
		return myLastResponseProviderId;
	}
	
	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}
	
	/**
	 * Repeating the same id does nothing; otherwise the refresh runs asynchronously on the
	 * dispatcher.
	 */
	public void setProviderId(String id) {
		if (Utils.equal(myProviderId, id)) return;
		myProviderId = id;
		// set id and update weather from best available source 
		update();
	}
	
	/**
	 * Passing null goes back to real cache data on the refresh this triggers.
	 */
	public void setDebugJson(JSONObject json) {
		myDebugJson = json;
		
		update();
	}
	
	/**
	 * Fires for every cache change; the filter on resolved id and "current" runs later on the
	 * thread controller, after disposal is checked again there.
	 */
	private EventListener onWeatherChange = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent)event;
			final String locationId = e.locationId;
			final String requestId = e.requestId;
			if (myLocation == null) {
				throw new RuntimeException("myLocation is null");
			}
			if (myLocation.isDisposed()) return;
			myThreadController.post(() -> {
				if (myLocation == null) return null;
				boolean isItRequest = (Utils.equal(locationId, getResolvedId()) && Utils.equal(requestId, "current"));
				if (!isItRequest) return null;
				update();
				return null;
			});
		}
	};

	/**
	 * On the location thread this rebuilds the auto-updater request, refreshes from the cache and
	 * dispatches onChange at once, then starts a network reload.
	 */
	private EventListener onGlobalProviderChange = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			
			myThreadController.post(() -> {
				if (myLocation == null) return null;
				// A location without an id has nothing to request, so nothing is rebuilt.
				if (myLocation.getId() == null) return null;
				myAutoUpdater.setRequest(createRequest());
				update();
				
				ChangeEvent e = new ChangeEvent(Event.Companion.getChange(), new Object());
				onChange.dispatch(e);
				RsSystemContext.getInstance().dispatcher.post(() -> {
					if (myLocation == null) return null;
					// false lets local and server caches answer, and the load is not marked
					// manual.
					reload(false);
					return null;
				});
				return null;
			});
			
		}
	};
	private EventListener tickExpired = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			setExpired(true);
		}
	};

	public CurrentWeather(Location location) {
		myLocation = location;
		myThreadController = location.getThreadController();
		weather = new MomentWeather();
		// One-second delay with one repeat at first; updateExpired() sets the real delay before
		// each start.
		myExpirationTimer = new Timer(1000, 1);
		myExpirationTimer.tickEvent.add(tickExpired);
		myWeatherLink = new WeatherLink();
		myAutoUpdater = new WeatherUpdater(location);
		myAutoUpdater.name = "current/" + myLocation.name;
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
		WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
		onChange = new Signal<>();
		onNewTask = new Signal<>();
	}
	
	/**
	 * Rebuilds the updater request because createRequest() reads the location's current id, then
	 * refreshes.
	 */
	public void onLocationChange() {
		WeatherRequest request = createRequest();
		myAutoUpdater.setRequest(request);
		update();
	}
	
	/**
	 * Listeners are removed synchronously. The fields are released on the dispatcher, so work
	 * already queued there finds myLocation null and returns.
	 */
	public void dispose() {
		myExpirationTimer.stop();
		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
		WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
		RsSystemContext.getInstance().dispatcher.post(() -> {
			myAutoUpdater.dispose();
			myAutoUpdater = null;
			myLocation = null;
			myThreadController = null;
			return null;
		});
	}
	
	/**
	 * Uses the location's raw id with myProviderId, while task matching elsewhere uses the
	 * resolved id.
	 */
	public WeatherRequest createRequest() {
		String locationId = myLocation.getId();
		WeatherRequest r = myLocation.getManager().createWeatherRequest(locationId, "current", myProviderId);
		r.clientItem = myLocation.clientItem;
		return r;
	}
	
	/**
	 * Returns null when no YoServer exists. One flag drives three settings: reload(true) skips
	 * both caches and marks the load manual.
	 */
	public WeatherLoadTask reload(boolean ignoreLocalCache) {
		if (YoServer.geti() == null) return null;
		WeatherRequest r = createRequest();
		r.ignoreLocalCache = ignoreLocalCache;
		r.ignoreServerCache = ignoreLocalCache;
		r.manual = ignoreLocalCache;
		
		// reuse the task already loading this weather
		WeatherLoadTask existingTask = WeatherManager.geti().findWeatherTask(r.getLocationId(), "current", r.getProviderId());
		// A running task is returned as it is, so a manual reload while a normal load is running
		// gets that task with its flags.
		if (existingTask != null) {
			return existingTask;
		}
		
		WeatherLoadTask t = new WeatherLoadTask(r);
		t.setName(t.getName() + ", from MetarCurrentWeather.post()");
		t.start();
		return t;
	}
	
	/**
	 * Example: data 2 h old gives age 7200 s, and with the 3 h window time1 = 3600 s = 3,600,000
	 * ms, so the timer fires after 3,601,000 ms. For a PWS station (80 min = 4800 s) time1 is
	 * negative, and the weather is marked expired at once.
	 */
	private void updateExpired() {
		
		// The flag is reset first, so missing or future timestamps leave the weather not expired
		// and no timer running.
		setExpired(false);
		myExpirationTimer.stop();
		
		long time = getWeather().updateTime.value;
		if (time == 0) return;
		long age = (long)((TimeUtils.getCurrentTime() - time)/1000f);
		
		if (age < 0) return; // invalid value

		long defaultExpirationAge = DEFAULT_EXPIRATION_AGE_SEC;
		if (presentationSafeExpirationAge) defaultExpirationAge = PRESENTATION_SAFE_EXPIRATION_AGE_SEC;
		
		// special case - PWS station
		StationInfo stationInfo = myLocation.getInfo().getStationInfo();
		if (stationInfo != null) {
			// The PWS check comes last, so it overrides the 8-hour presentation-safe window.
			if (stationInfo.isPws()) defaultExpirationAge = PWS_EXPIRATION_AGE_SEC;
		}
		
		long time1 = defaultExpirationAge - age;
		time1 *= 1000; // convert to ms
		
		if (time1 < 0) {
			// weather expired
			setExpired(true);
			return;
		}
		// The extra second makes the tick land after the age has passed the window.
		myExpirationTimer.setDelay(time1 + 1000); // add 1 sec
		myExpirationTimer.setRepeatLimit(1);
		myExpirationTimer.start();
	}
	
	public void setExpired(boolean isExpired) {
		if (myIsExpired == isExpired) return;
		myIsExpired = isExpired;
		
		ChangeEvent e = new ChangeEvent(Event.Companion.getChange(), new Object());
		onChange.dispatch(e);
	}
	
	public boolean isExpired() {
		return myIsExpired;
	}
	
	/**
	 * Always asynchronous; the posted work is dropped once disposal has nulled myLocation.
	 */
	private void update() {
		RsSystemContext.getInstance().dispatcher.post(() -> {
			if (myLocation == null) return null;
			mainUpdate();
			return null;
		});
	}
	
	private void mainUpdate() {
		if (Logger.isDebug) Logger.logDebug("CurrentWeather.mainUpdate(), resolvedId=" + getResolvedId());
		LocationManager locationManager = myLocation.getManager(); 
		if (myLocation.isGeoLocation()) {
			locationManager.findBestTransientWeatherEntity(true, "current", new OnBestWeatherEntityReady());
		}
		else {
			WeatherRequest request = createRequest();
			WeatherManager.geti().getCache().asyncRequestEntity(request, new OnBestWeatherEntityReady());
		}
	}
	
	/**
	 * The location thread gets a clone instead of the entity that came from the cache or location
	 * manager.
	 */
	private void updateOnCacheEntityReady(WeatherCacheEntity entity) {
		if (myDebugJson != null) {
			entity = new WeatherCacheEntity("debug", "debug", "debug");
			CurrentWeatherModel weatherModel = new CurrentWeatherModel();
			weatherModel.readJson(myDebugJson);
			entity.setWeatherModel(weatherModel);
		}
		
		final WeatherCacheEntity cacheEntity = entity != null ? (WeatherCacheEntity)entity.clone(): null;

		myThreadController.post(() -> {
			if (myLocation == null || myLocation.isDisposed()) return null;
			threadOnCacheEntityReady(cacheEntity);
			return null;
		});
	}
	
	/**
	 * Called through the thread controller with a clone of the cache entity.
	 */
	private void threadOnCacheEntityReady(WeatherCacheEntity cacheEntity) {
		CurrentWeatherModel weatherModel = null;
		if (cacheEntity != null) {
			WeatherModel model = cacheEntity.getWeatherModel();
			if (model instanceof CurrentWeatherModel) {
				weatherModel = (CurrentWeatherModel)model;
			} else {
				if (model != null) {
					Crashlytics.setString("weatherModel", model.toString());
					Crashlytics.logException(new TypeCastException("weatherModel is not CurrentWeatherModel")); 
				}
			}
		}
		
		if (weatherModel == null) {
			weather.clear();
			return;
		}

		myLastResponseProviderId = weatherModel.weather.providerId;
		
		// The content is set first, then any cached error is laid over it, and apply() commits
		// both together.
		weather.setContent(weatherModel.weather);
		
		// check if cache entity has errors and apply errors on top
		AppException error = cacheEntity.getError();
		if (error != null) {
			weather.setError(error);
		}
		weather.apply();
		
		myWeatherLink = weatherModel.weather.link;
		
		// dispatch events
		updateExpired();
		
		ChangeEvent e = new ChangeEvent(Event.Companion.getChange(), new Object());
		onChange.dispatch(e);
	}
	
	/**
	 * The flag changes at once and the updater is started or stopped on the dispatcher, unless
	 * disposal has already cleared it.
	 */
	public void setAutoUpdate(final boolean value) {
		if (myIsAutoUpdate == value) return;
		myIsAutoUpdate = value;
		RsSystemContext.getInstance().dispatcher.post(() -> {
			if (myAutoUpdater != null) {
				myAutoUpdater.run(value);
			}
			return null;
		});
	}
	
	@Override
	public String toString() {
		String s = "";
		s += "provider=" + myLastResponseProviderId + "\n";
		s += "expired=" + isExpired() + "\n";
		s += weather.toString();
		return s;
	}

	/**
	 * Result callback shared by both lookup paths in mainUpdate(); the entity may be null, and the
	 * callback does nothing after disposal.
	 */
	private class OnBestWeatherEntityReady implements WeatherCacheEntity.Callback {
		
		@Override
		public void run(WeatherCacheEntity e) {
			if (myLocation == null) return;
			if (Logger.isDebug) Logger.logDebug("CurrentWeather.mainUpdate.callback()"
					+ ", locationResolvedId=" + myLocation.getResolvedId() + ", citem=" + myLocation.clientItem
					+ ", entity.expired=" + (e != null ? e.isExpired() : "null"));
			if (myLocation == null) return;
			
			updateOnCacheEntityReady(e);

		}
	};


}
