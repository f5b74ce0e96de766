/*
 * Wraps a location id, which may be the home alias, resolved to a LocationInfo, and owns that
 * location's LocationWeather. Changes build up in one pending LocationDelta through requestDelta,
 * and apply publishes it on onChange and clears it. Listeners on geo info, the manager, the
 * resolved info and the weather feed that delta, and info changes are moved onto the thread
 * controller that was current when the object was built. A geo-located home stays transient for
 * TRANSIENT_TIMEOUT_MS after its geo id timestamp, and a timer ends that state; dispose detaches
 * everything and nulls the controller.
 */
package yo.lib.model.location;

import com.crashlytics.android.Crashlytics;

import rs.lib.astro.SunMoonStateComputer;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.LocationEvent;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtils;
import rs.lib.Logger;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.LocationWeatherDelta;

final public class Location {
	private LocationInfo myResolvedInfo;
	private SunMoonStateComputer mySunMoonStateComputer;
	private String myId;
	private String myResolvedId;
	private Controller myThreadController;
	private LocationManager myManager;

	public String name;

	public LocationWeather weather;

	public Signal<Event> onChange;

	private LocationDelta myDelta;

	public String clientItem; // client can assign this field to anything
	
	private boolean myIsDisposed;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes.
     */
    public static long TRANSIENT_TIMEOUT_MS = 30 * 60 * 1000;
    private Timer myTransientTimeout;

	/**
	 * Alias for the user's home; resolveId maps it to the manager's current home id.
	 */
	public static String ID_HOME = "#home";

	/**
	 * When a weather delta is already pending, two weather changes fall into one event. The
	 * pending one is then replaced by a delta with all set, so neither change is lost.
	 */
	private EventListener onWeatherChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
            LocationWeatherDelta weatherDelta = (LocationWeatherDelta) ((DataEvent) e).data;
			LocationDelta delta = requestDelta();
			if (delta.weather != null) {
                weatherDelta = new LocationWeatherDelta();
                weatherDelta.all = true;
			}
            delta.weather = weatherDelta;

            apply();
		}
	};

    /**
     * Fires when the transient window runs out: updateTransient sees the expiry and clears the
     * flag, and apply publishes the transientLocation change.
     */
    private final EventListener onTransientTimeout = event -> {
        updateTransient();
        apply();
	};

	/**
	 * The info signal may fire off the owning thread, so the work is deferred to the controller
	 * and dropped if dispose ran in the meantime.
	 */
	private final EventListener onResolvedInfoChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			final LocationInfoDelta infoDelta = (LocationInfoDelta) ((DataEvent) e).data;
			if (myThreadController == null) {
				return;
			}
			myThreadController.callLater(() -> {
				if (myIsDisposed) {
					return null;
				}
				onLocationInfoChange(infoDelta);
				return null;
			});
		}
	};
	
	private boolean myIsTransient = false;
	
	/**
	 * A geo change can alter what home resolves to. The id is re-resolved and the info listener
	 * moved to the new info before the change is handled on the owning thread with home marked in
	 * the delta.
	 */
	private EventListener onGeoLocationInfoChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			myResolvedId = resolveId(myId);
			LocationInfo info = LocationInfoCollection.geti().get(myResolvedId);
			if (myResolvedInfo != null) {
				myResolvedInfo.onChange.remove(onResolvedInfoChange);
			}
			myResolvedInfo = info;
			if (myResolvedInfo == null) {
				// no location info available, return
				return;
			}

			myResolvedInfo.onChange.add(onResolvedInfoChange);

			final LocationInfoDelta infoDelta = (LocationInfoDelta) ((DataEvent) e).data;
			if (myThreadController == null) {
				return;
			}
			myThreadController.callLater(() -> {
				if (myIsDisposed) {
					return null;
				}
				requestDelta().home = true;
				onLocationInfoChange(infoDelta);
				return null;
			});
		}
	};

	private boolean myIsListeningHomeChange = false;
	/**
	 * Registered only while the id is the home alias. Deltas touching neither all nor home are
	 * ignored.
	 */
	private EventListener onLocationManagerChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			
			LocationManagerDelta delta = (LocationManagerDelta) ((DataEvent) e).data;
			if (!delta.all && !delta.home) return;
			if (myThreadController == null) {
				Logger.reportStackTrace();
				return;
			}
			myThreadController.callOnThread(() -> {
				// dispose may run between scheduling and execution, so the controller is checked
				// again.
				if (myThreadController == null) return null; // controller is cleared on dispose()
				String resolvedId = resolveId(myId);
				// Home still resolves to the same info, so nothing changes.
				if (Utils.equal(myResolvedId, resolvedId)) return null;

				if (myResolvedInfo != null) {
					myResolvedInfo.onChange.remove(onResolvedInfoChange);
				}
				
				LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
				myResolvedId = resolvedId;
				info.onChange.add(onResolvedInfoChange);
				myResolvedInfo = info;
				if (info == null) {
					throw new RuntimeException("info is null, id=" + myId + ", resolvedId=" + resolvedId);
				}
				// Weather is switched and applied before the delta goes out, so listeners see
				// weather for the new location.
				weather.onLocationSwitch();
				weather.apply();
				
				myDelta = requestDelta();
				myDelta.home = true;
				myDelta.all = true;
				apply();
				return null;
			});
		}
	};
	
	/**
	 * Example: a timestamp 10 minutes old leaves 1,800,000 - 600,000 = 1,200,000 ms, so the
	 * location is transient and the timer is set to that delay. A zero timestamp is never
	 * transient. Only the delta flag is set here; callers call apply.
	 */
	private void updateTransient() {
		boolean isTransient = false;
		long transientExpiredMs = -1;
		if (isGeoLocation()) {
			long locationIdTimestamp = getGeoLocationInfo().getLocationIdTimestamp();
			long now = TimeUtils.currentTime();
			if (locationIdTimestamp != 0) {
                transientExpiredMs = TRANSIENT_TIMEOUT_MS - (now - locationIdTimestamp);
				if (transientExpiredMs > 0){
					isTransient = true;
				} 
			}
		}
		
		if (myIsTransient == isTransient) {
			return;
		}
		
		myIsTransient = isTransient;
		if (isTransient){
			if (transientExpiredMs <= 0) {
				throw new RuntimeException("transientExpiredMs=" + transientExpiredMs);
			}
            myTransientTimeout.setDelay(transientExpiredMs);
            // Cancelling before start restarts the timer with the new delay instead of leaving an
            // older countdown running.
            myTransientTimeout.cancel();
            myTransientTimeout.start();
		}

		requestDelta().transientLocation = true;
	}

    /**
     * Must be built on a thread whose controller is registered, because every deferred callback
     * later runs through that controller. No id is set yet; setId does that.
     */
    public Location(LocationManager manager, String id) {
		myManager = manager;
		name = id;
		clientItem = id;
		myManager.getGeoLocationInfo().onChange.add(onGeoLocationInfoChange);
		myThreadController = ControllerRegistry.instance.getCurrent();
		if (myThreadController == null) {
			throw new RuntimeException("threadController is null");
		}
		weather = new LocationWeather(this);
		onChange = new Signal<Event>();

        myTransientTimeout = new Timer(TRANSIENT_TIMEOUT_MS, 1);
        myTransientTimeout.tickEvent.add(onTransientTimeout);
	}
	
	/**
	 * Every listener this object added is removed, the timer is stopped, and the manager and
	 * controller are nulled. Members that use myManager cannot be called afterwards.
	 */
	public void dispose() {
		myIsDisposed = true;
		if (myResolvedInfo != null) {
			myResolvedInfo.onChange.remove(onResolvedInfoChange);
			weather.onChange.remove(onWeatherChange);
		}

		weather.onChange.remove(onWeatherChange);
		weather.dispose();
		weather = null;
		
		myTransientTimeout.stop();
		myTransientTimeout.tickEvent.remove(onTransientTimeout);
		myTransientTimeout = null;

		myManager.getGeoLocationInfo().onChange.remove(onGeoLocationInfoChange);
		if (myIsListeningHomeChange) {
			myManager.onChange.remove(onLocationManagerChange);
		}
		myManager = null;
		
		myThreadController = null;
	}
	
	/**
	 * Resolves and validates the id before touching any state, then moves the listeners from the
	 * old info to the new one. It ends by publishing a delta with all and switched set.
	 */
	public void setId(String locationId) {

		if (locationId == null){
			throw new IllegalArgumentException ("locationId is null");
		}
		if (Utils.equal(myId, locationId)) return;
		String resolvedId = resolveId(locationId);
		LocationInfo resolvedInfo = LocationInfoCollection.geti().get(resolvedId);

		if (resolvedInfo == null && io.fabric.sdk.android.Fabric.isInitialized()) {
			Crashlytics.setString("id", locationId);
			throw new IllegalStateException("info missing");
		}

		// Incomplete info is logged and the call returns with the previous id untouched.
		if (!resolvedInfo.isComplete()) {
			Logger.logSevere("Location.setId(), info is incomplete, id=" + resolvedId + ", skipped");
			return;
		}

		if (myResolvedInfo != null) {
			myResolvedInfo.onChange.remove(onResolvedInfoChange);
			weather.onChange.remove(onWeatherChange);
		}
		
		myId = locationId;
		myResolvedId = resolvedId;
		
		if (myResolvedId == null) {
			throw new RuntimeException("resolvedId is null");
		}
		myResolvedInfo  = resolvedInfo;
		updateHomeChangeListener();

		// Runs after myId is assigned because isGeoLocation reads myId.
		updateTransient();
		
		// The weather listener is added only after the switch, so the switch's own weather events
		// do not enter the delta; all already covers them.
		weather.onLocationSwitch();
		weather.apply();
		weather.onChange.add(onWeatherChange);
		myResolvedInfo.onChange.add(onResolvedInfoChange);

		myDelta = requestDelta();
		myDelta.all = true;
		myDelta.switched = true;
		apply();
		
	}
	
	public LocationInfo resolveCityInfo() {
		String cityId = resolveCityId(myResolvedId);
		return LocationInfoCollection.geti().get(cityId);
	}

	public String getId() {
		return myId;
	}
	
	public String getResolvedId() {
		return myResolvedId;
	}
	
	/**
	 * The weather listener is detached while weather absorbs the info change. The weather delta
	 * then travels inside this location delta rather than through onWeatherChange.
	 */
	private void onLocationInfoChange(LocationInfoDelta infoDelta) {
		updateTransient();
		
		requestDelta().info = infoDelta != null;
		weather.onChange.remove(onWeatherChange);

		weather.onLocationInfoChange(infoDelta);
		requestDelta().info = true;
		requestDelta().weather = weather.getDelta();
		weather.apply();

		weather.onChange.add(onWeatherChange);
		if (getInfo() == null) {
			throw new RuntimeException("LocationInfo is null");
		}
		apply();
	}

    /**
     * Lazily creates the pending delta; callers set flags on it and later call apply.
     */
    public LocationDelta requestDelta() {
        if (myDelta == null) {
            myDelta = new LocationDelta();
        }
        return myDelta;
    }

    /**
     * The field is cleared before dispatch, so a listener that calls requestDelta starts a new
     * delta instead of altering the one being sent. Does nothing when no delta is pending.
     */
    public void apply() {
        if (myDelta == null) return;
        DataEvent e = new LocationEvent(Event.Companion.create(), myDelta);
        myDelta = null;
        onChange.dispatch(e);
	}

	/**
	 * Subscribes to the manager only while the id is the home alias; the flag keeps add and remove
	 * from repeating.
	 */
	private void updateHomeChangeListener() {
		boolean isHome = ID_HOME.equals(myId);
		if (isHome && myManager == null) {
			Logger.failWithStack("myManager is null");
			return;
		}
		if (myIsListeningHomeChange == isHome) {
			return;
		}
		
		myIsListeningHomeChange = isHome;
		if (isHome) {
			myManager.onChange.add(onLocationManagerChange);
		}
		else {
			myManager.onChange.remove(onLocationManagerChange);
		}
	}
	
	public LocationInfo getInfo() {
		return LocationInfoCollection.geti().get(myResolvedId);
	}
	
	public Controller getThreadController() {
		return myThreadController;
	}

	public boolean isDisposed() {
		return myThreadController == null;
	}

	/**
	 * Null returns null. The home alias becomes the manager's home id, or a fixed default id when
	 * none is available. Every non-null result is normalized by LocationUtil.
	 */
	public String resolveId(String locationId) {
		if (locationId == null) {
			return null;
		}

		String resolvedId = locationId;

		if (ID_HOME.equals(locationId)) {
			String homeId = null;
			if (myManager != null) {
				homeId = myManager.resolveHomeId();
			} else {
				Logger.logSevere("myManager missing, default id returned");
			}

			if (homeId == null) {
				homeId = "5128581";
			}

			resolvedId = homeId;
		}

		return LocationUtil.normalizeId(resolvedId);
	}
	
	public boolean isHome() {
		return Utils.equal(ID_HOME, myId);
	}
	
	/**
	 * Home with geo location enabled in the manager.
	 */
	public boolean isGeoLocation() {
		return Utils.equal(ID_HOME, myId) && myManager.isGeoLocationEnabled();
	}
	
	public GeoLocationInfo getGeoLocationInfo() {
		return myManager.getGeoLocationInfo();
	}
	
	public String getProviderId(String name) {
		String id = getId();
		String providerId = myManager.findProviderId(id, name);
		return providerId;
		
	}

	public String resolveProviderId(String name) {
		String id = getId();
		String providerId = myManager.resolveProviderId(id, name);
		return providerId;
	}

	/**
	 * A geo season id, when present, takes precedence over the resolved info's season.
	 */
	public String getSeasonId() {
		if (isGeoLocation()) {
			GeoLocationInfo geoInfo = getGeoLocationInfo();
			String seasonId = geoInfo.getSeasonId();
			if (seasonId != null) {
				return seasonId;
			}
		}
		return getInfo().getSeasonId();
	}

	/**
	 * Sets the time on the shared, lazily created computer and counts it as night when the
	 * computed altitude at the resolved info's earth position is below zero.
	 */
	public boolean isNightAtGmt(long gmt) {
		SunMoonStateComputer sunMoonStateComputer = requestSunMoonStateComputer();
		sunMoonStateComputer.setTime(gmt);
		return sunMoonStateComputer.computeState(myResolvedInfo.getEarthPosition()).altitude < 0;
	}

	public SunMoonStateComputer requestSunMoonStateComputer() {
		if (mySunMoonStateComputer == null) {
			mySunMoonStateComputer = new SunMoonStateComputer();
		}
		return mySunMoonStateComputer;
	}

	public LocationManager getManager() {
		return myManager;
	}

	public boolean isTransient() {
		return myIsTransient;
	}

	/**
	 * Returns the server's city id when one exists, otherwise the id itself. An unknown id is
	 * reported as a non-fatal exception and yields null.
	 */
	public static String resolveCityId(String locationId) {
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			Crashlytics.setString("locationId", locationId);
			Crashlytics.logException(new IllegalStateException("location not found for id"));
			return null;
		}
		String cityId = info.getServerInfo().getCityId();
		if (cityId != null) return cityId;
		return locationId;
	}
}
