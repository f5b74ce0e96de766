/*
 * Builds one time-ordered list of forecast intervals for a location by merging a long-term
 * forecast entity with a 15-minute nowcasting entity from the weather cache, then answers lookups
 * by GMT time. Listeners on WeatherManager events keep only those for this location's resolved id
 * and the "forecast" request. For a match, update() schedules mainUpdate() on the dispatcher,
 * which starts a CacheEntitiesRequestTask whose finish callback runs threadUpdate() on the
 * location's thread controller. threadUpdate resets all derived state, reads the long-term data,
 * splices nowcasting in front of it, builds an hour grid and dispatches onChange. An expiration
 * timer marks the data expired 14 hours after the model's update time.
 */
package yo.lib.model.location.weather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.collection.ListUtil;
import rs.lib.core.deferred.Controller;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.task.ChildTaskEvent;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.time.TimeRange;
import rs.lib.time.TimeUtils;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.ForecastWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoNumber;

public final class ForecastWeather {
	/**
	 * Last error carried by the long-term entity; cleared at the start of each threadUpdate and
	 * set only when the entity reports one.
	 */
	public AppException error;
	/**
	 * When non-null, onLongtermWeatherEntityReady replaces the cached long-term entity with a
	 * model read from this JSON.
	 */
	public JSONObject myDebugJson;
	/**
	 * Dispatched after each rebuild, each real change of the expired flag and each global provider
	 * change.
	 */
	public Signal onChange;
    /**
     * This event happens when weather task must be executed
     */
    public Signal onNewTask;
	public EventListener onLocationInfoReady = new EventListener<Event>() {
		public void onEvent (Event e) {
		}
	};
	private static final String LOG_TAG = "ForecastWeather";
	/**
	 * How long (in seconds) this forecast weather is valid.
	 */
	private static final long EXPIRATION_AGE_SEC = 14 * 3600;
	private String myUserPageUrl;
	private boolean myIsDisposed;
	private Location myLocation;
	/**
	 * Provider id taken from the last long-term model that was read, which may differ from the
	 * requested myProviderId.
	 */
	private String myLastResponseProviderId;
	/**
	 * Passed to every request built by createRequest; setProviderId changes it and triggers a
	 * rebuild.
	 */
	private String myProviderId;
	private WeatherLink myWeatherLink;
	private WeatherUpdater myAutoUpdater;
	/**
	 * Last value given to setAutoUpdate, used to ignore repeated calls with the same value.
	 */
	private boolean myIsAutoUpdate = false;
	/**
	 * Cache and task callbacks arrive on other threads and hop onto this controller before
	 * touching shared state.
	 */
	private Controller myThreadController;

    /**
     * Subscribes to three WeatherManager signals that dispose() must remove. The timer's delay of
     * 1000 ms is only a placeholder that updateExpired replaces before each start.
     */
    public ForecastWeather (Location location) {
		myLocation = location;
		myThreadController = myLocation.getThreadController();
		setForecastIntervals(new ArrayList<WeatherInterval>());
		myAutoUpdater = new WeatherUpdater(location);
		myAutoUpdater.name = "forecast/" + myLocation.name;
		myWeatherLink = new WeatherLink();
		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
		WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
		myExpirationTimer = new Timer(1000, 1);
		myExpirationTimer.tickEvent.add(tickExpired);
		onChange = new Signal();
		onNewTask = new Signal();
	}

	/**
	 * Reacts to every load task WeatherManager starts. On the thread controller it keeps only
	 * "forecast" tasks for this location's resolved id and re-announces them on onNewTask, wrapped
	 * in a ThreadSwitchTask, so listeners can follow the task.
	 */
	private EventListener onLoadTaskLaunch = new EventListener<Event>() {
		public void onEvent (final Event e) {
			if (myIsDisposed) {
				return;
			}

			final WeatherLoadTask task = (WeatherLoadTask)((TaskEvent)e).getTask();
			final WeatherRequest request = task.getRequest();
			// The ids are read on the calling thread before the hop, so the lambda compares values
			// captured when the task was launched.
			final String locationId = request.getLocationId();
			final String requestId = request.getRequestId();
			myThreadController.callLater(() -> {
				ThreadSwitchTask q = new ThreadSwitchTask(task, "ForecastWeather, onLocationLaunch(), ThreadSwitchTask");
				String id = getResolvedId();
				// While the location has no resolved id, no task can match, so nothing is
				// dispatched.
				if (id == null) {
					return null;
				}
				String tailLocationId = getResolvedId();
				boolean myLocationEvent = Utils.equal(locationId, tailLocationId);
				boolean myRequestEvent = requestId.equals("forecast");
				boolean isMy = myLocationEvent && myRequestEvent;

				if (!isMy) {
					return null;
				}

				ChildTaskEvent childEvent = new ChildTaskEvent(q);
				onNewTask.dispatch(childEvent);
				return null;
			});

		}
	};

	/**
	 * The disposed flag is set first so callbacks that check it stop at once. Listeners, the timer
	 * and any in-flight cache request are released now. The updater, location and controller are
	 * cleared on a later dispatcher call; callbacks that test myLocation for null do nothing after
	 * that.
	 */
	public void dispose () {
		myIsDisposed = true;
		if (myEntitiesRequestTask != null) {
			myEntitiesRequestTask.cancel();
			myEntitiesRequestTask = null;
		}
		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
		WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
		myExpirationTimer.tickEvent.remove(tickExpired);
		myExpirationTimer.stop();
		myExpirationTimer = null;
		setForecastIntervals(null);
		RsSystemContext.getInstance().dispatcher.callLater(() -> {
			myAutoUpdater.dispose();
			myAutoUpdater = null;
			myLocation = null;
			myThreadController = null;
			return null;
		});
	}

	/**
	 * Rebuilds from the cache whenever the cached "forecast" entry for this location's resolved id
	 * changes. Events without a location or request id are ignored.
	 */
	private EventListener onWeatherChange = new EventListener<Event>() {
    	public void onEvent (final Event event) {
            WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent)event;
            final String locationId = e.locationId;
            final String requestId = e.requestId;
            if (locationId == null || requestId == null) {
                return;
            }
			myThreadController.callLater(() -> {
				if (myLocation == null) return null;
				boolean myLocationEvent = locationId.equals(getResolvedId());
				boolean myRequestEvent = requestId.equals("forecast");
				boolean isMy = myLocationEvent && myRequestEvent;
				if (!isMy) {
					return null;
				}

				update();
				return null;
			});
    	}
    };

	/**
	 * After a global provider change, the auto-updater gets a request carrying the new provider
	 * and the data is rebuilt from the cache at once. A non-forced reload is then queued to fetch
	 * the new provider's data. Locations without an id are skipped.
	 */
	private EventListener onGlobalProviderChange = new EventListener<Event>() {
		public void onEvent (Event e) {
			myThreadController.callLater(() -> {
				if (myLocation == null) return null;
                String id = myLocation.getId();
                if (id == null) {
					return null;
                }
                myAutoUpdater.setRequest(createRequest());
				update();
				RsSystemContext.getInstance().dispatcher.callLater(() -> {
					if (myIsDisposed) {
						return null;
					}
					// we have to load new provider weather
					reload(false);
					return null;
				});

				ObjectEvent event = new ObjectEvent(Event.Companion.getChange(), new Object());
				onChange.dispatch(event);
				return null;
			});
		}
    };
    
    /**
     * Refreshes the auto-updater request and rebuilds from the cache, but unlike a provider change
     * it starts no network reload.
     */
    public void onLocationChange() {
        myAutoUpdater.setRequest(createRequest());
		update();
    }

	/**
	 * At most one request is in flight: mainUpdate cancels the previous one, and the field is
	 * cleared on finish or dispose.
	 */
	private CacheEntitiesRequestTask myEntitiesRequestTask;
	private TimeRange myGmtRange;
	/**
	 * Span of the long-term intervals; fillNowcasting may move its start forward to the end of
	 * nowcasting.
	 */
	private TimeRange myLongtermGmtRange;
	private TimeRange myNowcastingGmtRange;
	/**
	 * Taken from model.finish; 0 means none, and findForecastDayCount then falls back to the end
	 * of myGmtRange.
	 */
	private long myFinishTime;

	/**
	 * Nowcasting intervals must each last exactly 15 * 60 * 1000 = 900000 ms.
	 */
	private static final int INTERVAL_MINUTE_COUNT = 15;
	private List<WeatherInterval> myForecastIntervals;
	/**
	 * Index in myForecastIntervals of the last nowcasting interval, or -1 when there is none; the
	 * hour grid starts at the next index.
	 */
	private int myNowcastingEndIndex;
	/**
	 * Longer intervals are reported and left out of the hour grid, or thrown in debug builds.
	 */
	private static final int MAX_HOUR_COUNT_PER_INTERVAL = 100;
	/**
	 * Entry h holds the index of the interval covering hour h, counted from the hour in which the
	 * first long-term interval starts.
	 */
	private List<Long> myHourGrid;
	/**
	 * Model update time in GMT ms; 0 disables the expiry check in updateExpired.
	 */
	private long myUpdateTime;
	private boolean myIsExpired = false;
	private EventListener tickExpired = new EventListener<Event>() {
		public void onEvent (Event event) {
			setExpired(true);
		}
	};
	/**
	 * The task is captured before the field is cleared, because threadUpdate runs later on the
	 * thread controller and a newer request may replace the field by then.
	 */
	private Task.FinishCallback onEntitiesRequestTaskFinish = new Task.FinishCallback() {
		public void onFinish(TaskEvent event) {
			final CacheEntitiesRequestTask task = myEntitiesRequestTask;
			if (task == null) {
				throw new IllegalStateException("task is null");
			}
			myThreadController.callLater(() -> {
				if (myLocation == null || myLocation.isDisposed()) {
					return null;
				}
				threadUpdate(task);
				return null;
			});
			myEntitiesRequestTask = null;
		}
	};

    /**
     * Returns null when there is no server. A force flag bypasses both local and server caches and
     * marks the request as manual. If a load with the same resolved id, "forecast" type and
     * provider is already running, that task is returned instead of starting a second one. The
     * load never writes this object's fields directly.
     */
    public WeatherLoadTask reload(boolean force) {
        YoServer server = YoServer.geti();
        if (server == null) {
            return null;
        }
        WeatherRequest request = createRequest();
        request.ignoreLocalCache = force;
        request.ignoreServerCache = force;
        request.manual = force;
        WeatherManager logic = WeatherManager.geti();
        WeatherLoadTask task = logic.findWeatherTask(getResolvedId(), "forecast", request.getProviderId());
        if (task != null) {
            // already running
            return task;
        }
        task = new WeatherLoadTask(request);
        task.start();
        return task;
    }

	/**
	 * Uses myLocation.getId(), not the resolved id used when filtering events.
	 */
	public WeatherRequest createRequest () {
		return createRequest(myLocation.getId(), "forecast");
	}

	/**
	 * Adds this object's provider id and the location's clientItem to the request from the
	 * location manager.
	 */
	public WeatherRequest createRequest (String locationId, String requestType) {
		WeatherRequest request = myLocation.getManager().createWeatherRequest(locationId, requestType, myProviderId);
		request.clientItem = myLocation.clientItem;
		return request;
	}

	private Timer myExpirationTimer;
	
	/**
	 * Clears the flag and stops any earlier timer, then re-arms the timer for the remaining
	 * lifetime. Example: an update 2 h ago gives an age of 7200 s and 50400 - 7200 = 43200 s left,
	 * so the delay is 43201000 ms. The extra second makes the tick land just after the boundary.
	 */
	private void updateExpired () {
		setExpired(false);
		myExpirationTimer.stop();
		if (myUpdateTime == 0) {
			return;
		}
		long now = TimeUtils.getCurrentGmt();
		float ageSec = (now - myUpdateTime) / 1000f;
		long ageSecLong = (long)ageSec;
		// An update time in the future leaves the data not expired and arms no timer.
		if (ageSecLong < 0) {
			return;
		}
		long lifeLeft = EXPIRATION_AGE_SEC - ageSecLong;
		long lifeLeftMs = lifeLeft * 1000;
		// Data older than 14 hours is marked expired at once, with no timer.
		if (lifeLeftMs < 0) {
			setExpired(true);
			return;
		}
		myExpirationTimer.setDelay(1000 + lifeLeftMs);
		myExpirationTimer.setRepeatLimit(1);
		myExpirationTimer.start();
	}

	/**
	 * onChange fires only when the flag actually changes.
	 */
	public void setExpired (boolean v) {
		if (myIsExpired == v) return;
		myIsExpired = v;
		ObjectEvent event = new ObjectEvent(Event.Companion.getChange(), new Object());
		onChange.dispatch(event);
	}

	public boolean isExpired () {
		return myIsExpired;
	}

	/**
	 * Deferred to the dispatcher; once dispose has cleared myLocation the call is dropped. Each
	 * call restarts the cache request, so only the latest one completes.
	 */
	private void update () {
		RsSystemContext.getInstance().dispatcher.callLater(() -> {
			if (myLocation == null) {
				return null;
			}
			mainUpdate();
			return null;
		});
	}

	private void mainUpdate () {
		if (myEntitiesRequestTask != null) {

			myEntitiesRequestTask.cancel();
			myEntitiesRequestTask = null;
		}
		myEntitiesRequestTask = new CacheEntitiesRequestTask();
		myEntitiesRequestTask.onFinishCallback = onEntitiesRequestTaskFinish;
		myEntitiesRequestTask.start();
	}

	/**
	 * The order matters. readLongterm fills the list and long-term range, fillNowcasting then
	 * prepends nowcasting and trims the overlap, and buildHourGrid needs myNowcastingEndIndex to
	 * know where long-term data begins. The update time, provider id, link and URL are not reset
	 * here and keep their previous values when no long-term model arrives.
	 */
	private void threadUpdate (CacheEntitiesRequestTask task) {
		myGmtRange = null;
		myNowcastingGmtRange = null;
		myLongtermGmtRange = null;
		myHourGrid = null;
		error = null;
		myFinishTime = 0;
		myForecastIntervals = new ArrayList<WeatherInterval>();
		myNowcastingEndIndex = -1;

		// With neither entity the list is left empty and onChange still fires, so listeners see
		// the cleared data.
		if (task.nowcastingEntity == null && task.longtermEntity == null) {
			ObjectEvent event = new ObjectEvent(Event.Companion.getChange(), new Object());
			onChange.dispatch(event);
			return;
		}

		if (task.longtermEntity != null) {
			readLongterm(task.longtermEntity);
		}

		if (task.nowcastingEntity != null) {
			fillNowcasting(task.nowcastingEntity);
		}

		if (task.longtermEntity != null) {
			buildHourGrid();
		}

		ObjectEvent event = new ObjectEvent(Event.Companion.getChange(), new Object());
		onChange.dispatch(event);
	}

	/**
	 * Nowcasting is used only if every interval lasts 900000 ms and each one starts where the
	 * previous ended. Any failure is reported and nowcasting is dropped entirely, leaving its
	 * range null and its end index -1.
	 */
	private void fillNowcasting (WeatherCacheEntity nowcastingEntity) {
		ForecastWeatherModel model = (ForecastWeatherModel)nowcastingEntity.getWeatherModel();
		List<WeatherInterval> nowcastingIntervals = model.intervals;
		if (nowcastingIntervals.size() == 0) {
			Logger.recordException(new IllegalStateException("nowcastingIntervals is empty"));
			return;
		}
		WeatherInterval first = nowcastingIntervals.get(0);
		WeatherInterval last = nowcastingIntervals.get(nowcastingIntervals.size() - 1);

		if (TimeUtils.isNaN(first.getStart()) || TimeUtils.isNaN(last.getEnd())) {
			Logger.recordException(new IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"));
			return;
		}

		WeatherInterval previous = null;
		for (WeatherInterval ni : nowcastingIntervals) {
			long l = ni.getEnd() - ni.getStart();
			if (l != INTERVAL_MINUTE_COUNT * 60 * 1000) {
				Crashlytics.setString("start", TimeUtils.timeToString(ni.getStart()));
				Crashlytics.setString("end", TimeUtils.timeToString(ni.getEnd()));
				Crashlytics.setLong("lengthMs", l);
				Logger.recordException(new IllegalStateException("Unexpected length of nowcasting interval, skipped"));
				return;
			}
			if (previous == null) {
				previous = ni;
				continue;
			}

			if (ni.getStart() != previous.getEnd()) {
				Crashlytics.setString("start", TimeUtils.timeToString(ni.getStart()));
				Crashlytics.setString("end", TimeUtils.timeToString(ni.getEnd()));
				Crashlytics.setLong("lengthMs", l);
				Logger.recordException(new IllegalStateException("Nowcasting interval start does't match previous end"));
				return;
			}

			previous = ni;
		}

		myNowcastingGmtRange = new TimeRange(first.getStart(), last.getEnd());
		myNowcastingEndIndex = nowcastingIntervals.size() - 1;

		// Without long-term data the nowcasting list itself becomes the forecast list, and the
		// overall range equals the nowcasting range.
		if (myLongtermGmtRange == null) {
			myGmtRange = myNowcastingGmtRange;
			myForecastIntervals = nowcastingIntervals;
			return;
		}

		// Nowcasting goes first, so indices 0..myNowcastingEndIndex address nowcasting intervals.
		ArrayList<WeatherInterval> joined = new ArrayList<WeatherInterval>(nowcastingIntervals);
		for (WeatherInterval W : myForecastIntervals) {
			if (W.getEnd() < last.getEnd()) {
				// intervals from the beginning of time sequence can be stripped
				continue;
			}
			// A long-term interval that straddles the nowcasting end is copied and given a later
			// start, so the model's own interval is not modified. Example: with nowcasting ending
			// 12:15, 12:00-13:00 becomes 12:15-13:00 and 11:00-12:00 is dropped.
			if (W.getStart() < last.getEnd()) {
				W = new WeatherInterval(W);
				W.setStart(last.getEnd());
				myLongtermGmtRange.start = last.getEnd();
			}
			joined.add(W);
		}

		myForecastIntervals = joined;

	}

	/**
	 * The error is recorded even when a model is present. The provider, link and URL are taken
	 * before the empty check. Ranges and expiry are set only when the first start and last end are
	 * non-zero.
	 */
	private void readLongterm (WeatherCacheEntity longtermEntity) {
		AppException ex = longtermEntity.getError();
		if (ex != null) {
			error = ex;
		}
		ForecastWeatherModel model = (ForecastWeatherModel)longtermEntity.getWeatherModel();
		if (model == null) {
			return;
		}
		myLastResponseProviderId = model.providerId;
		myWeatherLink = model.link;
		myUserPageUrl = model.link.getUrl();
		myForecastIntervals = model.intervals;
		if (myForecastIntervals.size() == 0) {
			Logger.logSevere("myForecastIntervals are empty, skipped");
			return;
		}
		myFinishTime = model.finish;

		WeatherInterval first = myForecastIntervals.get(0);
		WeatherInterval last = myForecastIntervals.get(myForecastIntervals.size() - 1);

		if (first.getStart() == 0 || last.getEnd() == 0) {
			Crashlytics.logException(new IllegalStateException("ForecastWeather.update(), start or end time is missing"));
			return;
		}

		myLongtermGmtRange = new TimeRange(first.getStart(), last.getEnd());

		myGmtRange = new TimeRange(first.getStart(), last.getEnd());

		myUpdateTime = model.getUpdateTime();
		updateExpired();
	}

	/**
	 * Each long-term interval adds one grid entry per hour it spans. Example: intervals at indices
	 * 3, 4 and 5 spanning 1, 2 and 1 hours give the grid [3, 4, 4, 5].
	 */
	private void buildHourGrid () {
		int forecastPointCount = myForecastIntervals.size();
		int firstLongtermPointIndex = myNowcastingEndIndex == -1 ? 0 : myNowcastingEndIndex + 1;
		if (myForecastIntervals.size() == 0) return;
		// Nothing follows the nowcasting part, so no grid is built and hour lookups return -1.
		if (firstLongtermPointIndex >= myForecastIntervals.size()) return;
		myHourGrid = new ArrayList<Long>();
		WeatherInterval firstLongtermPoint = myForecastIntervals.get(firstLongtermPointIndex);
		long firstPointHourStart = TimeUtils.toHours(firstLongtermPoint.getStart());
		if (forecastPointCount > 500 || forecastPointCount < 0) {
			throw new IllegalStateException("forecastPointCount is too big, value=" + forecastPointCount);
		}
		for (int fpi = firstLongtermPointIndex; fpi < forecastPointCount; fpi++) {
			WeatherInterval ii = myForecastIntervals.get(fpi);
			long from = ii.getStart();
			long to = ii.getEnd();
			if (from > to) {
				Crashlytics.setLong("from", from);
				Crashlytics.setLong("to", to);
				Logger.recordException(new IllegalStateException("forecast interval, from > to"));
				// An inverted interval stops the build, and the grid keeps the entries pushed so
				// far.
				break;
			}
			long hourStart = TimeUtils.toHours(from);
			long hourEnd = TimeUtils.toHours(to);
			long nhours = hourEnd - hourStart;
			long expectedHourIndex = hourStart - firstPointHourStart;
			// A gap between intervals makes the expected hour differ from the grid size. This is
			// only reported, and later entries shift to earlier hours.
			if (expectedHourIndex != myHourGrid.size()) {
				Crashlytics.setLong("expectedHourIndex", expectedHourIndex);
				Crashlytics.setInt("grid.length", myHourGrid.size());
				Logger.recordException(new IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"));
			}
			if (nhours > MAX_HOUR_COUNT_PER_INTERVAL) {
				Crashlytics.setLong("nhours", nhours);
				Crashlytics.setString("from", TimeUtils.timeToString(from));
				Crashlytics.setString("to", TimeUtils.timeToString(to));
				Crashlytics.setString("location", myLocation.getId());
				Crashlytics.setString("name", myLocation.getInfo().getName());
				RuntimeException e = new IllegalStateException("nhours is too big");
				if (Logger.isDebug) {
					throw e;
				}
				else {
					Logger.recordException(e);
					continue;
				}
			}
			pushPointIndexToGrid(myHourGrid, nhours, fpi);
		}
	}

	/**
	 * Zero or negative hour counts push nothing.
	 */
	private void pushPointIndexToGrid (List<Long> hourGrid, long nhours, long fpi) {
		for (int i = 0; i < nhours; i++) {
			hourGrid.add(fpi);
		}
	}

	public WeatherInterval findForecastIntervalForGmt (long gmt) {
		int index = findForecastPointIndexForGmt(gmt);
		if (index == -1) {
			return null;
		}
		WeatherInterval forecastPoint = myForecastIntervals.get(index);
		return forecastPoint;
	}

	public List<WeatherInterval> findForecastIntervals (final long fromTime, final long untilTime) {
		return ListUtil.filter(myForecastIntervals, new ListUtil.Condition<WeatherInterval>() {
			@Override
			protected boolean condition () {
				// Keeps intervals overlapping the window. Example: 10:00-11:00 is excluded for
				// fromTime 11:00 but included for untilTime 10:00.
				return item.getEnd() > fromTime && item.getStart() <= untilTime;
			}
		});

	}

	/**
	 * Scratch number reused by each call to findTemperatureForGmt.
	 */
	private YoNumber myTempYoNumber = new YoNumber();
	/**
	 * Returns NaN when no interval covers gmt. Otherwise it blends toward the next interval's
	 * temperature by the elapsed fraction; for example, gmt 10:15 in 10:00-11:00 gives a factor of
	 * 0.25.
	 */
	public float findTemperatureForGmt (long gmt) {
		WeatherInterval I = findForecastIntervalForGmt(gmt);
		if (I == null) {
			return Float.NaN;
		}

		MomentWeather W = (MomentWeather)I.getWeather();
		YoNumber temp = myTempYoNumber;
		temp.setValue(W.temperature.getValue());
		if (I.getNext() != null) {
			float factor = (float)(gmt - I.getStart()) / (I.getEnd() - I.getStart());
			temp.interpolate(((MomentWeather)I.getNext().getWeather()).temperature, factor);
		}

		return temp.value;
	}

	public MomentWeather findWeatherForGmt (long gmt) {
		WeatherInterval forecastPoint = findForecastIntervalForGmt(gmt);
		if (forecastPoint == null) {
			return null;
		}
		MomentWeather W = (MomentWeather)forecastPoint.getWeather();
		return W;
	}

	/**
	 * Nowcasting is tried first. An index past the list end is reported and, like -1, falls
	 * through to the hour grid. A gmt of 0 always gives -1.
	 */
	public int findForecastPointIndexForGmt (long gmt) {
		if (gmt == 0) {
			return -1;
		}

		if (myNowcastingGmtRange != null) {
			int nwfpi = findFpIndexInNowcasting(gmt);
			if (nwfpi > myForecastIntervals.size() - 1) {
				Crashlytics.setString("gmt", TimeUtils.timeToString(gmt));
				Crashlytics.setInt("result", nwfpi);
				Crashlytics.setInt("myForecastIntervals.size()", myForecastIntervals.size());
				Crashlytics.setString("myForecastIntervals[0]", myForecastIntervals.get(0).toString());
				Crashlytics.setString("myForecastIntervals[size - 1]", myForecastIntervals.get(myForecastIntervals.size() - 1).toString());
				Crashlytics.setString("myNowcastingGmtRange", myNowcastingGmtRange != null ? myNowcastingGmtRange.toString() : null);
				Crashlytics.logException(new IllegalStateException("Nowcasting index out of range"));
			}
			else if (nwfpi != -1) {
				return nwfpi;
			}
			// if nowcasting API has gap between hours interval and nowcasting we ask hours
		}

		return findFpIndexInHourGrid(gmt);
	}

	/**
	 * Example: start 10:00 and gmt 10:40 give an offset of 2400000 ms / 900000 = index 2. The
	 * range end is exclusive.
	 */
	private int findFpIndexInNowcasting (long gmt) {
		if (gmt >= myNowcastingGmtRange.start && gmt < myNowcastingGmtRange.end) {
			// we are on nowcasting part. myHourGrid may not start from the beginning
			// -> shift start
			gmt -= myNowcastingGmtRange.start;
			// how many 15-min intervals
			long i = gmt / (INTERVAL_MINUTE_COUNT * 60 * 1000);
			return (int)i;
		}

		return -1;
	}

	private int findFpIndexInHourGrid (long gmt) {
		if (myLongtermGmtRange == null) {
			return -1;
		}
		if (myHourGrid == null) {
			return -1;
		}

		// The base is the long-term start truncated to a whole hour. Example: start 12:15 gives
		// base 12:00, so gmt 14:20 lands in hour 2.
		long hours = (long)Math.floor((gmt - (myLongtermGmtRange.start / (3600 * 1000) * (3600 * 1000))) / 1000f / 60 / 60);
		if (hours < 0 || hours > myHourGrid.size() - 1) {
			return -1;
		}
		return (int) (long)myHourGrid.get((int)hours);
	}

	/**
	 * True when any interval, nowcasting or long-term, is present.
	 */
	public boolean have () {
		return myForecastIntervals.size() != 0;
	}
	
	/**
	 * 0 when no long-term model has supplied an update time.
	 */
	public long getUpdateTime () {
		return myUpdateTime;
	}

	public String resolveProviderId () {
		return myLocation.resolveProviderId("forecast");
	}

	public String getUserPageUrl () {
		return myUserPageUrl;
	}

	public TimeRange getGmtRange () {
		return myGmtRange;
	}
	
	public long getFinishTime () {
		return myFinishTime;
	}

	private String getResolvedId () {
		return myLocation.getResolvedId();
	}

	/**
	 * Repeated values are ignored. The updater runs later on the dispatcher and is skipped once
	 * dispose has released it.
	 */
	public void setAutoUpdate (final boolean v) {
		if (myIsAutoUpdate == v) {
			return;
		}
		myIsAutoUpdate = v;
		RsSystemContext.getInstance().dispatcher.callLater(() -> {
			if (myAutoUpdater == null) {
				return null;
			}
			myAutoUpdater.run(v);
			return null;
		});
	}

	/**
	 * Loads in two steps: the long-term entity first, then the nowcasting entity. finish() is
	 * called only after the nowcasting load completes, so both fields are settled when the finish
	 * callback runs.
	 */
	private class CacheEntitiesRequestTask extends Task {

		public WeatherCacheEntity longtermEntity;
		public WeatherCacheEntity nowcastingEntity;

		@Override
		protected void doStart () {
            LocationManager locationManager = myLocation.getManager();
            // Geolocations use the location manager's best transient entity; other locations ask
            // the cache with a "forecast" request.
            if (myLocation.isGeoLocation()) {
                locationManager.findBestTransientWeatherEntity(true, "forecast", e -> onLongtermWeatherEntityReady(e));
            } else {
                WeatherRequest request = createRequest();
                WeatherManager weatherManager = WeatherManager.geti();
                WeatherCache cache = weatherManager.getCache();
                cache.asyncRequestEntity(request, e -> onLongtermWeatherEntityReady(e));
            }
		}

		private void onLongtermWeatherEntityReady (final WeatherCacheEntity e) {
			WeatherCacheEntity requestedEntity = e;
			if (myIsDisposed) {
				return;
			}
			// A disposed or cancelled request returns without calling finish().
			if (myIsCancelled) {
				return;
			}
			if (myDebugJson != null) {
				Logger.logDebug("myDebugJson is not null");
				requestedEntity = new WeatherCacheEntity("debug", "debug", "debug");
				ForecastWeatherModel fwm = new ForecastWeatherModel();
				fwm.readJson(myDebugJson);
				requestedEntity.setWeatherModel(fwm);
			}

			longtermEntity = null;
			String locationId = myLocation.getResolvedId();
            if (requestedEntity != null) {
                longtermEntity = WeatherCacheEntity.clone(requestedEntity);
				// Nowcasting is requested for the location the long-term entity came from, falling
				// back to the resolved id when there is no entity.
				locationId = requestedEntity.getLocationId();
            }
			requestNowcastingEntity(locationId);
		}

		private void requestNowcastingEntity (String locationId) {
			WeatherRequest q = createRequest(locationId, "nowcasting");
			final WeatherLoadFromCacheTask work = new WeatherLoadFromCacheTask(q);
			work.onFinishCallback = new FinishCallback() {
				public void onFinish (TaskEvent event) {
					if (myIsCancelled) {
						return;
					}
					WeatherCacheEntity e = work.getEntity();
					// A nowcasting entity without a model is left out, but finish() still runs.
					if (e.getWeatherModel() != null) {
						nowcastingEntity = WeatherCacheEntity.clone(e);
					}
					finish();
				}
			};
			work.start();
		}
	}

	public WeatherUpdater getAutoUpdater () {
		return myAutoUpdater;
	}

	/**
	 * Triggers a rebuild; passing null returns to cached data.
	 */
	public void setDebugJson (JSONObject json) {
		myDebugJson = json;
		update();
	}

	public int findForecastDayCount () {
		if (myGmtRange == null) {
			return 0;
		}
		long finishTime = getFinishTime();
		if (finishTime == 0) {
			finishTime = myGmtRange.end;
		}
		long b = TimeUtils.gmtToLocal(finishTime, myLocation.getInfo().getTimeZone());
		long today = createTodayDate();
		long minutesSinceMidnight = TimeUtils.getMinutesSinceMidnight(b);
		// A finish within 15 minutes after local midnight counts toward the previous day, so a
		// forecast ending at 00:10 does not add a day with no data.
		if (minutesSinceMidnight <= INTERVAL_MINUTE_COUNT) {
			b -= 24 * 60 * 60 * 1000;
		}
		int days = (int)TimeUtils.getDayDelta(b, today) + 1;
		// A forecast whose end lies before today yields 0 days.
		if (days <= 0) return 0;
		return days;
	}

	/**
	 * Outside debug logging, if the forecast starts more than 5 days away from the device's local
	 * today, the forecast start is used as today and the mismatch is reported.
	 */
	public long createTodayDate () {
		float timezone = myLocation.getInfo().getTimeZone();
		long todayDate = TimeUtils.getLocalToday(timezone);
		if (myGmtRange != null) {
			if (!Logger.debugLogging) {
				// if the date on computer is more then 5 days - we may be in wrong forecast dates
				long minGmt = TimeUtils.gmtToLocal(myGmtRange.start, timezone);
				long delta = TimeUtils.getDayDelta(minGmt, todayDate);
				if (delta > 5) {
					Logger.failWithStack("Date is setWrong on computer probably");
					todayDate = minGmt;
				}
			}
		}
		return todayDate;
	}

	public boolean isDebugJson () {
		return myDebugJson != null;
	}

	public void setForecastIntervals (List<WeatherInterval> intervals) {
		myForecastIntervals = intervals;
	}

	/**
	 * Returns the field itself, which is null after dispose.
	 */
	public List<WeatherInterval> getForecastIntervals () {
		return myForecastIntervals;
	}

	public String getDataProviderId () {
		return myLastResponseProviderId;
	}

	public WeatherLink getWeatherLink () {
		return myWeatherLink;
	}

	/**
	 * Only a real change triggers a rebuild from the cache; it neither reloads nor updates the
	 * auto-updater's request.
	 */
	public void setProviderId (String v) {
		if (Utils.equal(myProviderId, v)) {
			return;
		}
		myProviderId = v;
		update();
	}

	public String toStringFirstPoint () {
		// Returns "no" when there are no intervals.
		if (!have()) return "no";
		String error = "";
		error += "\nexpired=" + isExpired();
		if (myForecastIntervals.size() != 0) {
			error += "\nfirst point\n" + myForecastIntervals.get(0).toString();
		}
		return "provider=" + myLastResponseProviderId + error;
	}

	public TimeRange getLongTermGmtRange () {
		// Its start may be the nowcasting end rather than the model's first start.
		return myLongtermGmtRange;
	}

	public TimeRange getNowcastingGmtRange () {
		return myNowcastingGmtRange;
	}

	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append("provider=" + myLastResponseProviderId + "\n");
		sb.append("expired=" + isExpired() + "\n");
		for (int i = 0; i < myForecastIntervals.size(); i++) {
			WeatherInterval p = myForecastIntervals.get(i);
			sb.append(i);
			sb.append("  ");
			sb.append(p.toStringShallow());
			sb.append("\n\n");
		}
		return sb.toString();
	}
}
