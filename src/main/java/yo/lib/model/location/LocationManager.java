/*
 * Keeps the ordered list of recent and favorite location ids, the selected location and the fixed
 * home. It also maps the special home id to a concrete location through geo-location, the fixed
 * home, an IP-detected location or a built-in fallback. Mutators gather flags into one pending
 * LocationManagerDelta via requestDelta(). apply() takes that delta and clears it under the lock,
 * then hands it to onChange listeners through the dispatcher's callLater. Recents and favorites
 * are restored from and saved to JSON, and weather request and provider lookups build on the same
 * resolved ids.
 */
package yo.lib.model.location;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Debug;
import rs.lib.RsSystemContext;
import rs.lib.core.deferred.Controller;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtils;
import rs.lib.task.TaskEvent;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.IGeoLocationMonitor;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;

public class LocationManager {
	private static final String LOG_TAG = "LocationManager";

	/**
	 * Selected location as passed by the caller, possibly Location.ID_HOME rather than a resolved
	 * id; null until chosen or restored from JSON.
	 */
	private String mySelectedId;
	/**
	 * Created with a 60000 ms period and started by start(), stopped and dropped by dispose();
	 * exposed through getLiveTimer().
	 */
	private Timer myLiveTimer;
	/**
	 * Home chosen by the user or by auto-detection; resolveId uses it when geo-location is off or
	 * has no location yet. setFixedHomeId removes it from recents, so it is not listed there.
	 */
	private String myFixedHomeId;
	/**
	 * Runs on every change of the monitor's last geo-location: home is flagged only while
	 * geo-location is enabled, yet apply() is always called, so any other pending delta is flushed
	 * too.
	 */
	private EventListener<rs.lib.event.Event> onLastGeoLocationChange  = new EventListener<rs.lib.event.Event>() {
		@Override
		public void onEvent(rs.lib.event.Event event) {
			if (myIsGeoLocationEnabled) {
				requestDelta().home = true;
			}
			apply();
		}
	};
    private IGeoLocationMonitor myGeoLocationMonitor;
    /**
     * Pending change flags shared by all mutators; null means nothing to report. requestDelta()
     * creates it lazily and apply() hands it off and resets it to null.
     */
    private LocationManagerDelta myDelta;

	/**
	 * Must run on the dispatcher thread. Detaches the listener while the monitor still exists,
	 * then disposes the monitor and cancels IP detection and the timer; each reference is nulled,
	 * so a repeated call skips what is already gone.
	 */
	public void dispose () {
		RsSystemContext.getInstance().dispatcher.assertThread();
		if (myIsMonitoringGeoLocation) {
			myGeoLocationMonitor.getLastGeoLocationChangeSignal().remove(onLastGeoLocationChange);
            myIsMonitoringGeoLocation = false;
        }
		if (myGeoLocationMonitor != null) {
			myGeoLocationMonitor.dispose();
			myGeoLocationMonitor = null;
			myGeoLocationInfo = null;
		}
		if (myIpLocationDetectTask != null){
			myIpLocationDetectTask.cancel();
			myIpLocationDetectTask = null;
		}
		
		if (myLiveTimer != null) {
			myLiveTimer.stop();
			myLiveTimer = null;
		}
	}
	
	/**
	 * Brings monitor watching in line with the enabled flag, which readFavoriteLocationsJson may
	 * have restored, then starts the minute-long live timer.
	 */
	public void start() {
		updateGeoLocationWatching();
		myLiveTimer = new Timer(60 * 1000);
		myLiveTimer.start();
		
	}
	
	/**
	 * True while onLastGeoLocationChange is attached and watching is requested; compared with
	 * myIsGeoLocationEnabled so attach and release happen once per transition.
	 */
	private boolean myIsMonitoringGeoLocation;
	/**
	 * Starts or stops watching geo-location so that it matches whether geo-location is enabled.
	 */
	private void updateGeoLocationWatching() {
        // Returning when the states already match keeps the listener from being added twice and
        // keeps requestWatching and releaseWatching paired.
        if (myIsMonitoringGeoLocation == myIsGeoLocationEnabled) return;
		myIsMonitoringGeoLocation = myIsGeoLocationEnabled;
        if (!myIsGeoLocationEnabled) {
            myGeoLocationMonitor.getLastGeoLocationChangeSignal().remove(onLastGeoLocationChange);
            myGeoLocationMonitor.releaseWatching();
        } else {
            myGeoLocationMonitor.getLastGeoLocationChangeSignal().add(onLastGeoLocationChange);
            myGeoLocationMonitor.requestWatching();
        }
	}

	/**
	 * Cap kept by purgeOldRecents and by readRecentLocationsJson, which reads at most this many
	 * array items.
	 */
	public final static int MAX_RECENT_LOCATIONS_COUNT = 70;
    /**
     * Receives a DataEvent whose data is the LocationManagerDelta taken by apply().
     */
    public Signal onChange = new Signal();
    /**
     * Fired by setFavoriteLocation with the list positions before and after a favorite toggle.
     */
    public Signal<RecentMoved> onRecentMoved = new Signal<>();

    /**
     * Five decimals with Locale.US so the separator is a dot whatever the device locale; for
     * example 55.755826 becomes "55.75583".
     */
    public static String formatEarthCoordinate(double c) {
		return String.format(Locale.US, "%.5f", c);
	}

	/**
	 * Per-id favorite flag kept in myRecentLocationMap: the list holds order, the map holds state,
	 * and each id is meant to be in both or in neither.
	 */
	private static class RecentLocation {
		boolean isFavorite;

        public RecentLocation(boolean isFavorite) {
            this.isFavorite = isFavorite;
        }

        public RecentLocation() {
        }
    }
	
	/**
	 * Ordered recents with a leading block of favorites; non-favorites follow, newest first,
	 * because putToRecents inserts right after the favorites.
	 */
	private List<String> myRecentLocations = new ArrayList<String>();
	private Map<String, RecentLocation> myRecentLocationMap = new HashMap<>();
	private Context myContext;
	private IpLocationInfo myIpLocationInfo;
	private GeoLocationInfo myGeoLocationInfo;
	private LocationInfoDownloadTask myIpLocationDetectTask;
	/**
	 * Distance from the current geo-location within which a visited location's cached weather is
	 * accepted; 15 km unless setTransientWeatherRadiusMeters changes it.
	 */
	private long myTransientWeatherRadiusMeters = 15 * 1000;
	/**
	 * Whether home follows geo-location; restored and saved with the favorites JSON.
	 */
	private boolean myIsGeoLocationEnabled = false;

	/**
	 * Bulk load into empty recents, marking every id favorite in the given order. Throws
	 * IllegalStateException if anything is already present. Duplicates throw in debug builds and
	 * are skipped otherwise, so ["a","b","a"] yields ["a","b"]. Raises no delta.
	 */
	public synchronized void putToRecents(List<String> recentLocations) {
		Debug.logFormatted(LOG_TAG, "putToRecents: %d", recentLocations.size());
		if (!myRecentLocations.isEmpty() || !myRecentLocationMap.isEmpty()) throw new IllegalStateException("Recents NOT empty");
		for (int i = 0; i < recentLocations.size(); i++) {
			String id = recentLocations.get(i);
			if (myRecentLocations.contains(id)) {
				if (Debug.isDebug) throw new IllegalStateException("Duplicate location " + id);
				continue;
			}
			myRecentLocations.add(id);
			myRecentLocationMap.put(id, new RecentLocation(true));
		}
	}

	/**
	 * Trims from the tail while the list is over MAX_RECENT_LOCATIONS_COUNT and stops at the first
	 * favorite found there. Since favorites sit at the head, a favorite at the tail means all
	 * entries are favorites, and the list may then stay above the cap. With 72 entries and
	 * non-favorites at the end, the last two are dropped.
	 */
	private void purgeOldRecents () {
		while (true) {
			if (myRecentLocations.size() <= MAX_RECENT_LOCATIONS_COUNT) return;
			String id = myRecentLocations.get(myRecentLocations.size() - 1);
			RecentLocation location = myRecentLocationMap.get(id);
			if (location.isFavorite) return;
			myRecentLocations.remove(myRecentLocations.size() - 1);
            myRecentLocationMap.remove(id);
            if (Debug.isDebug && myRecentLocations.contains(id)) throw new IllegalStateException("Duplicate location id " + id);
            Debug.logFormatted(LOG_TAG, "removeOldRecents: removing %s", id);
		}
	}

	/**
	 * @param id Not null
	 */
	public boolean isFavorite (String id) {
		// The id must be in recents: the map lookup result is dereferenced directly.
		RecentLocation l =  myRecentLocationMap.get(id);
		return l.isFavorite;
	}

	/**
	 * Index 0 holds the first favorite if any exist, otherwise the newest non-favorite; null when
	 * the list is empty.
	 */
	public synchronized String getRecentLocation () {
		if (myRecentLocations.isEmpty()) return null;
		return myRecentLocations.get(0);
	}

	/**
	 * This method implicitly invalidates all.
	 */
	public synchronized void clearRecents () {
		myRecentLocations.clear();
		myRecentLocationMap.clear();
		invalidate();
	}
	
	/**
	 * @return Id or Location.ID_HOME
	 */
	public synchronized String getSelectedId() {
		return mySelectedId;
	}

	/**
	 * Selects specified location. Saves it to recents.
	 * @param id
	 */
	public synchronized void selectLocation (String id) {
		// Passing sr false means a non-home id is also recorded in recents.
		selectLocation(id, false);
	}

	/**
	 * sr true skips recents, which the home-selection callers use. Reselecting the current id
	 * returns before any delta is raised. A non-home id needs a LocationInfo: without one the
	 * selection is dropped and logged. On success the selection flag is raised, and apply() must
	 * still be called to notify listeners.
	 */
	public synchronized void selectLocation (String id, boolean sr) {
		Debug.logFormatted(LOG_TAG, "selectLocation: id=%s, sr=%b", id, sr);
		if (Utils.equal(mySelectedId, id)) return;
		String resolvedId = resolveId(id);
		// A null id resolves to null and skips the recents step but still becomes the selection.
		if (resolvedId != null && sr == false) {
			// Home without sr is reported to Crashlytics; release builds carry on into
			// putToRecentsAndPurgeOld.
			if (Location.ID_HOME.equals(id)) {
				IllegalStateException e = new IllegalStateException("Home location not allowed in recents");
				if (Debug.isDebug)
					throw e;
				Crashlytics.logException(e);
			}
			LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
			Utils.assertNotNull(info, "info missing, id=" + id);
			if (info == null) {
				Crashlytics.logException(new IllegalStateException("info missing, id=" + id));
				return;
			}
			putToRecentsAndPurgeOld(id);
		}
		mySelectedId = id;
		requestDelta().selection = true;
	}

	/**
	 * Adds or promotes the id, then trims the tail; raises no delta, so callers flag recents
	 * themselves if needed.
	 */
	public synchronized void putToRecentsAndPurgeOld(String id) {
		if (Location.ID_HOME.equals(id)) {
			IllegalStateException e = new IllegalStateException("Home location not allowed in recents");
			if (Debug.isDebug)
				throw e;
			Crashlytics.logException(e);
		}
		putToRecents(id);
		purgeOldRecents();
	}

	/**
	 * Inserts the id right after the favorites block, or at 0 when there are none; for example
	 * [F1,F2,a,b] plus c gives [F1,F2,c,a,b]. An existing non-favorite is removed first, so it
	 * moves instead of being duplicated. An existing favorite is left where it is. In release
	 * builds the home id is replaced by its resolved id before insertion.
	 */
	private synchronized void putToRecents (String locationId) {
		Debug.logFormatted(LOG_TAG, "putToRecents: %s", locationId);
		if (TextUtils.isEmpty(locationId)) {
			if (Debug.isDebug) throw new RuntimeException("locationId can't be null or empty");
            Debug.analyticsAssert("locationId can't be null or empty");
        }
        int moveTo = 0;
        boolean favorite;
        if (Location.ID_HOME.equals(locationId)) {
            if (Debug.isDebug) throw new RuntimeException("Home location not allowed in recents");
            String msg = "Home location not allowed in recents";
            StackTraceElement[] e = Thread.currentThread().getStackTrace();
            Debug.logAnalyticsEvent(msg, Utils.formatStackTrace(e));
            locationId = resolveId(locationId);
        }
        boolean contained = myRecentLocationMap.containsKey(locationId);
        if (contained) {
            RecentLocation l = myRecentLocationMap.get(locationId);
            favorite = l.isFavorite;
            if (favorite) {
                return;
            }
            myRecentLocations.remove(locationId);
        }

        // Computed after the removal, so the index reflects the list without this id.
        int lastFavorite = findLastFavoriteLocationIndex();
        if (lastFavorite >= 0) moveTo += lastFavorite + 1;

        if (Debug.isDebug && myRecentLocations.contains(locationId)) throw new IllegalStateException("Duplicate location id" + locationId);
        if (!myRecentLocations.contains(locationId)) {
            myRecentLocations.add(moveTo, locationId);
        }
        // A promoted entry keeps its existing RecentLocation; only new ids get a fresh
        // non-favorite one.
        if (!contained) {
            myRecentLocationMap.put(locationId, new RecentLocation());
        }
        if (Debug.isDebug && (!myRecentLocations.contains(locationId) || !myRecentLocationMap.containsKey(locationId))) throw new IllegalStateException("Inconsistent recent location collection state");
    }

	/**
	 * List.remove(Object) drops only the first occurrence. Leftover copies throw in debug builds
	 * and are filtered out otherwise, which replaces the list object. The map entry is then
	 * removed and recents are flagged in the delta.
	 */
	public synchronized void removeRecent (String id) {
		Debug.logFormatted(LOG_TAG, "removeRecent: %s", id);
		myRecentLocations.remove(id);
		if (Debug.isDebug && myRecentLocations.contains(id)) throw new DuplicateRecentLocationException("Location was NOT removed " + id);
		if (myRecentLocations.contains(id)) {
			myRecentLocations = rs.lib.collection.CollectionUtil.filter(myRecentLocations, new rs.lib.collection.CollectionUtil.Filter<String>() {

				@Override
				protected boolean condition() {
					return (!item.equals(id));
				}
			});
		}
		myRecentLocationMap.remove(id);
		requestDelta().recents = true;
	}

	/**
	 * Throws for the home id and for ids not in recents. When the flag changes, the entry moves to
	 * just after the favorites block, computed with the flag already flipped and the entry
	 * removed. Favoriting c in [F1,a,c] gives from 2, to 1 and [F1,c,a]. Unfavoriting F1 in
	 * [F1,F2,a] gives from 0, to 1 and [F2,F1,a].
	 */
	public synchronized void setFavoriteLocation(String id, boolean isFavorite) {
		Debug.logFormatted(LOG_TAG, "setFavoriteLocation: %s, %b", id, isFavorite);
		if (Location.ID_HOME.equals(id)) throw new RuntimeException("Home location not allowed in favorites");
		String locationId = resolveId(id);
		if (TextUtils.isEmpty(locationId)) {
			Crashlytics.logException(new IllegalStateException("locationId can't be null or empty"));
		}
        RecentLocation location;
        if (myRecentLocationMap.containsKey(locationId)) {
            location = myRecentLocationMap.get(locationId);
        }
		else {
			throw new RuntimeException("unknown location id" + locationId);
		}
		// No-op when the flag already matches, so no move event fires.
		if (location.isFavorite == isFavorite) return;
		location.isFavorite = isFavorite;
		
		// move to the place right after the last favorite
		int from = myRecentLocations.indexOf(locationId);
		int to = 0;
		myRecentLocations.remove(locationId);
		int lastFavorite = findLastFavoriteLocationIndex();
		if (lastFavorite >= 0) to = lastFavorite + 1;
		boolean contained = myRecentLocations.contains(id);
		if (Debug.isDebug && contained) throw new IllegalStateException("Duplicate location " + id);
		if (!contained) {
			myRecentLocations.add(to, locationId);
		}
		// Dispatched synchronously while holding the lock, unlike onChange, which waits for
		// apply().
		onRecentMoved.dispatch(new RecentMoved(from, to));
		requestDelta().selection = true;
		
	}
	
	/**
	 * Scans from the head and stops at the first non-favorite, so it returns the last index of the
	 * leading favorites block, or -1 when the head is not a favorite. Every listed id needs a map
	 * entry.
	 */
	private int findLastFavoriteLocationIndex() {
		int count = myRecentLocations.size();
		int result = -1;
		for (int i = 0; i < count; i++) {
			String id = myRecentLocations.get(i);
			RecentLocation l = myRecentLocationMap.get(id);
			if (l.isFavorite) {
				result  = i;
			}
			else {
				break;
			}
		}
		return result;
	}
	public synchronized void readRecentLocationsJson(JSONObject json) throws JSONException {
		readRecentLocationsJson (json, false);
	}
	/**
	 * Clears recent locations before loads json.
	 * @param json
	 * @param isForceFavorite
	 */
	public synchronized void readRecentLocationsJson(JSONObject json, boolean isForceFavorite) throws JSONException {
		// A null json leaves recents untouched. Only the first MAX_RECENT_LOCATIONS_COUNT array
		// items are read, and skipped items still count, so 80 items yield at most 70 entries. Ids
		// are normalized and kept only if LocationInfoCollection knows them. Order and flags come
		// as stored, unless isForceFavorite marks every entry favorite. Ends by flagging all.
		if (json == null) return;
		// JSONObject.get throws JSONException when the location key is absent, so the stored form
		// must include it.
		JSONArray array = JsonUtils.toJsonArray(json.get("location"));
		int count = Math.min(array.length(), MAX_RECENT_LOCATIONS_COUNT);
		
		// clear recents before reading cache
		myRecentLocations = new ArrayList<String>();
		myRecentLocationMap.clear();

		Debug.logFormatted(LOG_TAG, "readRecentLocationsJson: %d", count);
		for (int i = 0; i < count; i++) {
			Object ob = array.get(i);
			if (!(ob instanceof JSONObject)) {
				Debug.logAnalyticsEvent("LocationManager.readRecentLocationsJson()", "ob=" + ob);
				continue;
			}
			JSONObject o = array.getJSONObject(i);
			String id = JsonUtils.optString(o, "id");
			boolean isFavorite = JsonUtils.optBoolean(o, "isFavorite", false);

			if (isForceFavorite) {
				isFavorite = true;
			}
			
			id = LocationUtil.normalizeId(id);

			LocationInfo ob2 = LocationInfoCollection.geti().get(id);
			if (ob2 == null) {
				Debug.logSevere(LOG_TAG + ".readRecentLocationsJson() " + "info missing, location restore skipped");
				Crashlytics.setString("id", id);
				Crashlytics.logException(new IllegalStateException("info missing, location restore skipped"));
				continue;
			}
			myRecentLocations.add(id);
			myRecentLocationMap.put(id, new RecentLocation(isFavorite));
		}
		myDelta = requestDelta();
		myDelta.all = true;
	}

	/**
	 * Restores the geo-location flag, geo and IP location info, the fixed home and the selection.
	 * Home and selection are reset first, so setFixedHomeId treats the stored home as new and
	 * moves no earlier home into recents. Monitor watching is not touched here; start() applies
	 * the flag. Ends by flagging all.
	 */
	public synchronized void readFavoriteLocationsJson(JSONObject json) throws JSONException {
		if (json == null) return;
		myFixedHomeId = null;
		mySelectedId = null;
		
		JSONObject geoLocationJson = null;
        JSONObject lastGeoLocationJson = null;

        myIsGeoLocationEnabled = JsonUtils.optBoolean(json, "geoLocationEnabled", false);

        if (json.has("geoLocation")) {
			geoLocationJson = json.getJSONObject("geoLocation");
		}
        if (json.has("lastGeoLocation")) {
            lastGeoLocationJson = json.getJSONObject("lastGeoLocation");
        }
		// Either part alone is enough; readJson gets null for the missing one.
		if (geoLocationJson != null || lastGeoLocationJson != null) {
			myGeoLocationInfo.readJson(geoLocationJson, lastGeoLocationJson);
			myGeoLocationInfo.apply();
		}
		
		if (json.has("ipLocation")) {
			JSONObject ipLocationJson = json.getJSONObject("ipLocation");
			if (myIpLocationInfo == null) {
				myIpLocationInfo = new IpLocationInfo();
			}
			myIpLocationInfo.readJson(ipLocationJson);
		}

		String homeLocationId = JsonUtils.optString(json, "homeLocationId");
		if (homeLocationId != null) {
			LocationInfo info = LocationInfoCollection.geti().get(homeLocationId);
			if (info != null) {
				try {
					// setFixedHomeId calls removeRecent, whose debug check can throw
					// DuplicateRecentLocationException; it is logged so the rest of the state
					// still loads.
					setFixedHomeId(homeLocationId);
				} catch (DuplicateRecentLocationException e) {
					Debug.logException(e);
					Crashlytics.logException(e);
				}
			}
			else {
				Debug.logSevere("home not found in LocationInfoCollection, homeId=" + homeLocationId);
			}
		}
		
		String selectedId = JsonUtils.optString(json, "selectedId");
		if (selectedId != null) {
			String id = resolveId(selectedId);
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info != null) {
				mySelectedId = selectedId;
			}
			else {
				Debug.logSevere("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + id);
				// If no home was loaded either, the selection stays null.
				mySelectedId = myFixedHomeId;
			}
		}
		myDelta = requestDelta();
		myDelta.all = true;
	}
	

	/**
	 * Writes recents in list order under the location key. isFavorite is written only when true,
	 * matching the read side's false default. Entries without a LocationInfo are skipped, as on
	 * reading. Putting at a.length() is a plain append.
	 */
	public synchronized void writeRecentLocationsJson (JSONObject json) {
		Debug.logFormatted(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size());
		JSONArray a = new JSONArray();
		JsonUtils.putArray(json, "location", a);
		for (int i = 0; i < myRecentLocations.size(); i++) {
			String id = myRecentLocations.get(i);
			RecentLocation l = myRecentLocationMap.get(id);
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info == null) {
				Crashlytics.setString("id", id);
				Crashlytics.logException(new IllegalStateException("location info is null, save skipped"));
				continue;
			}
			JSONObject o  = new JSONObject();
			JsonUtils.putString(o, "id", id);
			if (l.isFavorite) JsonUtils.putBoolean(o, "isFavorite", true);
			try {
				a.put(a.length(), o);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Counterpart of readFavoriteLocationsJson. geoLocation is always written, possibly empty, and
	 * needs a non-null geo info. ipLocation is omitted when no IP location is known, which the
	 * reader treats as absent.
	 */
	public synchronized void writeFavoriteLocationsJson (JSONObject json) {
		JsonUtils.putBoolean(json, "geoLocationEnabled", myIsGeoLocationEnabled);
	    JsonUtils.putString(json, "homeLocationId", myFixedHomeId);
		JsonUtils.putString(json, "selectedId", mySelectedId);
		JSONObject geoLocationJson = new JSONObject();
		
		myGeoLocationInfo.writeJson(geoLocationJson);
		JsonUtils.putJson(json, "geoLocation", geoLocationJson);
		
		if (myIpLocationInfo != null) {
			JSONObject ipLocationJson = new JSONObject();
			myIpLocationInfo.writeJson(ipLocationJson);
			JsonUtils.putJson(json, "ipLocation", ipLocationJson);
		}
		
	}

	public synchronized GeoLocationInfo getGeoLocationInfo () {
		return myGeoLocationInfo;
	}
	
	public synchronized IpLocationInfo getIpLocationInfo () {
		return myIpLocationInfo;
	}

	public synchronized void discardIpLocationInfo() {
		// After this, resolveId stops using an IP location and startIpLocationDetectTask may run
		// again.
		myIpLocationInfo = null;
	}
	
    /**
     * Resolves the concrete location id that the passed id stands for.
     */
	public synchronized String resolveId(String id) {
		// For the home id the order is: current geo-location when enabled and known, then the
		// fixed home, then the IP-detected id, which may itself be null, then a built-in id. Any
		// other id is only normalized. For example, with geo-location off and a fixed home set,
		// home resolves to the normalized fixed home.
		if (id == null) return null;
		if (Location.ID_HOME.equals(id)) {
			if (myIsGeoLocationEnabled) {
                String locationId = myGeoLocationInfo.getLocationId();
                if (locationId != null) return locationId;
            }
			if (myFixedHomeId != null) return LocationUtil.normalizeId(myFixedHomeId);
			if (myIpLocationInfo != null) {
			    return myIpLocationInfo.getLocationId();
            }
			// Reached only when geo-location gives nothing and neither a fixed home nor an IP
			// location exists.
			return LocationUtil.normalizeId("2640729");
		}
		return LocationUtil.normalizeId(id);
	}

    public synchronized String resolveCityId(String id) {
        // Maps the resolved id to its city id, so district ids look up their city's info.
        return Location.resolveCityId(resolveId(id));
    }
	
	public synchronized String resolveHomeId () {
		return resolveId(Location.ID_HOME);
	}
	
	public synchronized String getFixedHomeId() {
		return myFixedHomeId;
	}

	/**
	 * Setting the same id is a no-op. Otherwise the previous home goes back into recents and the
	 * new home is removed from them, so the home is not listed twice. Passing null just clears the
	 * home and is logged. Raises home in the delta; removeRecent also raises recents.
	 */
	public synchronized void setFixedHomeId(String newHomeLocationId) {
		if (Utils.equal(myFixedHomeId, newHomeLocationId)) return;
		if (newHomeLocationId == null) {
			Debug.logSevere("setFixedHomeId(), myFixedHomeId is null");
		}
		String oldHomeLocationId = myFixedHomeId;
		myFixedHomeId = newHomeLocationId;
		if (newHomeLocationId != null) {
			// move old home to recents
			if (oldHomeLocationId != null) {
				putToRecents(oldHomeLocationId);
			}

			// remove new home from recents if any
			removeRecent(newHomeLocationId);
		}
		requestDelta().home = true;
	}
	
	public synchronized String getLastGeoLocationId () {
		return myGeoLocationInfo.getLocationId();
	}


	/**
	 * Flag and delta change under the lock, and the monitor is attached or released afterwards,
	 * outside it. Repeating the current value returns early. Enabling needs a monitor from
	 * setGeoLocationMonitor.
	 */
	public void setGeoLocationEnabled (boolean isEnabled) {
	    synchronized (this) {
            if (myIsGeoLocationEnabled == isEnabled) return;
                myIsGeoLocationEnabled = isEnabled;
                requestDelta().home = true;
        }
        updateGeoLocationWatching();
	}

	public synchronized boolean isGeoLocationEnabled () {
		return myIsGeoLocationEnabled;
	}


	/**
	 * Dispatches the pending delta to onChange listeners on the dispatcher thread.
	 */
	public boolean apply() {
	    // Returns false when no delta is pending. The delta is swapped out under the lock, so
	    // changes made after the swap go into a fresh delta for a later apply().
	    Controller ad = RsSystemContext.getInstance().dispatcher;
        final LocationManagerDelta d;
        synchronized (this) {
            if (myDelta == null) return false;
            d = myDelta;
            myDelta = null;
        }
        ad.callLater(() -> {
	        dispatchOnChange(d);
	        return null;
	    });
        return true;
    }

	private void dispatchOnChange(LocationManagerDelta delta) {
        rs.lib.event.DataEvent e = new rs.lib.event.DataEvent(Event.Companion.getChange(), delta);
        onChange.dispatch(e);
    }

	/**
	 * Marks the location auto-detected and sets its landscape, or its city's when the server
	 * reports a district. It then selects home without recents and makes the location the fixed
	 * home. A null info still selects home and clears any fixed home.
	 */
	public void addFirstAutoDetectedLocation (LocationInfo info) {
		String crestId = null;
		if (info != null) {
			info.setIsAutoDetected(true);
			crestId = info.getId();
			ServerLocationInfo sinfo = info.getServerInfo();
			LocationInfo linfo;
			if (sinfo.isDistrict()) {
				linfo = LocationInfoCollection.geti().get(sinfo.getCityId());
			}
			else {
				linfo = info;
			}
			linfo.setLandscapeId("com.yowindow.village");
		}
		
		// Selection and home both add to the same pending delta, which the caller must apply().
		selectLocation(Location.ID_HOME, true);
		setFixedHomeId(crestId);
		
	}

	/**
	 * Selects home and makes passed location the fixed home.
	 * @param info
	 */
	public void selectHomeLocation(LocationInfo info) {
		// info must not be null.
		String id = info.getId();
		selectLocation(Location.ID_HOME, true);
		setFixedHomeId(id);
	}

	public synchronized LocationManagerDelta requestDelta () {
		// Flags accumulate on this one object until apply() takes it.
		if (myDelta == null) {
			myDelta = new LocationManagerDelta();
		}
		return myDelta;
	}

	public synchronized void invalidate() {
		// Marks everything changed; listeners get the all flag.
		requestDelta().all = true;
	}

	public void setGeoLocationMonitor(IGeoLocationMonitor value) {
		myGeoLocationMonitor = value;
	}

	public IGeoLocationMonitor getGeoLocationMonitor() {
		return myGeoLocationMonitor;
	}

	public synchronized boolean hasRecent(String locationId) {
		// Checks the ordered list only, not the favorite map.
		int k = myRecentLocations.indexOf(locationId);
		if (k == -1) return false;
		return true;
	}

	/**
	 * Looks up a provider for the city of locationId. A home current request whose info has a
	 * station uses the info's current provider. Otherwise it uses the info's own provider, then
	 * WeatherManager's if the client dictates that request. A forecast nws provider becomes yrno
	 * outside the USA. Returns null when the city has no info or nothing matches.
	 */
	public String findProviderId(String locationId, String requestId) {
		String resolvedLocationId = resolveCityId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedLocationId);
		if (info == null) {
			return null;
		}
		if (Utils.equal(locationId, Location.ID_HOME) && "current".equals(requestId) && info.getStationInfo() != null) {
			return info.getProviderId("current");
		}
		String providerId = info.getProviderId(requestId);
		if (providerId == null && WeatherManager.geti().isClientDictatesProvider(requestId)) {
			providerId = WeatherManager.geti().resolveProviderId(requestId);
		}
		if ("forecast".equals(requestId) && "nws".equals(providerId)) {
			if (!info.isUsa()) {
				providerId = "yrno";
			}
		}
		return providerId;
	}

	/**
	 * Tries each source until one gives a provider: location specific, WeatherManager's chosen
	 * one, the server info's, the USA forecast provider for US forecasts, then WeatherManager's
	 * default. The nws check repeats because later sources may also yield nws. Unlike
	 * findProviderId, the city info must exist.
	 */
	public String resolveProviderId(String locationId, String requestId) {
		String resolvedLocationId = resolveCityId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedLocationId);

		// first check by the location specific id
		String providerId = findProviderId(locationId, requestId);
		if (providerId == null) {
			providerId = WeatherManager.geti().getProviderId(requestId);
		}
		// next check by server specific provider id
		if (providerId == null) {
			providerId = info.getServerInfo().getProviderId(requestId);
		}
		if (providerId == null && "forecast".equals(requestId) && info.isUsa()) {
			providerId = WeatherManager.geti().getUsaForecastProviderId();
		}
		if (providerId == null) {
			providerId = WeatherManager.geti().resolveProviderId(requestId);
		}
		if ("forecast".equals(requestId)) {
        	if ("nws".equals(providerId)) {
        		if (!info.isUsa()) providerId = "yrno";
        	}
        }
		return providerId;
	}

	/**
	 * Skips location and user choices: the server provider for the city, else WeatherManager's
	 * default.
	 */
	public String resolveDefaultProviderId(String locationId, String requestId) {
		String resolvedLocationId = resolveCityId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedLocationId);

		String providerId = info.getServerInfo().getProviderId(requestId);
		if (providerId == null) {
			providerId = WeatherManager.geti().resolveProviderId(requestId);
		}
		
		return providerId;
	}

	/**
	 * Creates <code>WeatherRequest</code> for the location and request id.
	 * @param locationId
	 * @param requestId
	 */
	public WeatherRequest createWeatherRequest(String locationId, String requestId) {
		if (locationId == null) {
			throw new IllegalArgumentException("locationId is null");
		}
		if (requestId == null) {
			throw new IllegalArgumentException("requestId is null");
		}
		return createWeatherRequest(locationId, requestId, null);
	}

    /**
     * Creates <code>WeatherRequest</code> for the location and request id.
     * If providerId is null, the provider is looked up for the location.
     * @param locationId
     * @param requestId
     * @param providerId
     */
    public WeatherRequest createWeatherRequest(String locationId, String requestId, String providerId) {
		// Accepts only current, forecast and nowcasting. The request carries the resolved id. The
		// provider lookup gets the unresolved id so findProviderId can still tell a home request
		// apart.
		if (locationId == null) {
			throw new IllegalArgumentException("locationId is null");
		}
		if (requestId == null) {
			throw new IllegalArgumentException("requestId is null");
		}
		if (!"current".equals(requestId) && !"forecast".equals(requestId) && !"nowcasting".equals(requestId)) {
			throw new IllegalArgumentException("Unexpected requestId=" + requestId);
		}
		String locationIdResolved = resolveId(locationId);
		WeatherRequest request =  new WeatherRequest(locationIdResolved, requestId);
		if (providerId == null) {
			providerId = findProviderId(locationId, requestId);
		}
		request.setProviderId(providerId);
		// Current requests always get a params map, plus the station id and the icao code when the
		// location info provides them.
		if ("current".equals(requestId)) {
			request.params = new HashMap<String, String>();
			LocationInfo info = LocationInfoCollection.geti().get(locationIdResolved);
			if (info != null) {
				StationInfo sinfo = info.getStationInfo();
				request.setStationId(sinfo != null ? sinfo.getId() : null);
				String icao = info.getIcao();
				if (icao != null) {
					request.params.put("icao", icao);
				}
			}
		}
		return request;
	}

	public void updateWeatherFromCache(String locationId, String requestId) {
		WeatherRequest r = createWeatherRequest(locationId, requestId);
		// Issued with a null callback, so the cache entity is not handed back here.
		WeatherManager.geti().getCache().asyncRequestEntity(r, null);
	}

	public void findBestTransientWeatherEntity(boolean isReal, final String requestId, final WeatherCacheEntity.Callback callback) {
		// With no visited geo-locations, the cache is asked for the resolved home's weather.
		// Otherwise the search starts at the last visited location and walks backwards. The
		// callback gets an entity or null.
		ArrayList<String> locationIds = myGeoLocationMonitor.getVisitedLocationIds();
		if (locationIds.size() == 0) {
			String resolvedHomeId = resolveHomeId();
			WeatherRequest r = createWeatherRequest(resolvedHomeId, requestId);
			if (Debug.isVerbose) Debug.logDebug("No geo-locations found, looking for resolved home weather, request...\n" + r);
			WeatherManager.geti().getCache().asyncRequestEntity(r, (entity) -> {
				if (Debug.isVerbose) Debug.logDebug("resolved home, entity...\n" + entity);
				callback.run(entity);
			});
			return;
		}
		if (Debug.isVerbose) Debug.logDebug("Start searching for best weather in visited geo-locations, requestId=" + requestId + "...");
		deepFindBestTransientWeatherEntity(isReal, requestId, locationIds.size() - 1, (entity) -> {
		    callback.run(entity);
        });
	}

	/**
	 * Walks visited geo-locations backwards from the given index, looking for cached weather
	 * of a location inside the transient weather radius.
	 */
	private void deepFindBestTransientWeatherEntity(boolean isReal, final String requestId, int index, WeatherCacheEntity.Callback callback) {
		// Index -1 ends the walk with null. The distance is measured to the current geo-location,
		// whose LocationInfo must exist. Outside the radius, the walk ends with null, whatever
		// older entries hold. An updated entity wins at once. Otherwise the next older one is
		// searched.
		ArrayList<String> locationIds = myGeoLocationMonitor.getVisitedLocationIds();
		if (index == -1) {
			callback.run(null);
			return;
		}
		String locationId = locationIds.get(index);
		LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
		WeatherRequest r = createWeatherRequest(locationId, requestId);
		WeatherManager.geti().getCache().asyncRequestEntity(r, (entity) -> {
			rs.lib.geo.EarthPosition ep = locationInfo.getEarthPosition();
			String resolvedHomeId = myGeoLocationInfo.getLocationId();
			LocationInfo resolvedHomeInfo = LocationInfoCollection.geti().get(resolvedHomeId);
			rs.lib.geo.EarthPosition erp = resolvedHomeInfo.getEarthPosition();
			double d = Utils.distanceMeters(ep.getLatitude(), ep.getLongitude(), erp.getLatitude(), erp.getLongitude());
			// Strictly less: with the default 15000 m, a location exactly 15 km away counts as
			// outside.
			boolean insideRadius = d < myTransientWeatherRadiusMeters;

			boolean updated = entity == null ? false : entity.isUpdated();
			if (Debug.isVerbose) Debug.logDebug("old geo-location, name=" + locationInfo.getName() + ", id=" + locationInfo.getId() + ", distance=" + d / 1000 +
					", insideRadius=" + insideRadius + ", expired=" + (entity == null ? "null" : entity.isExpired()) +
					", updated=" + (entity == null ? "null" : updated) +
					", home name=" + resolvedHomeInfo.getName());

			if (!insideRadius) {
				callback.run(null);
				return;
			}

			if (updated) {
				callback.run(entity);
				return;
			}

			// Preference order: older updated, this unexpired, older unexpired, else this one,
			// possibly null. For example, visited [a,b] with b inside and unexpired but not
			// updated, and a inside and updated: the walk from b reaches a, which wins.
			deepFindBestTransientWeatherEntity(isReal, requestId, index - 1, (entity2) -> {
			    if (entity2 != null && entity2.isUpdated()) {
                    callback.run(entity2);
			    }
			    else if (entity != null && !entity.isExpired()) {
					callback.run(entity);
				}
				else if (entity2 != null && !entity2.isExpired()) {
                    callback.run(entity2);
                }
				else {
                    callback.run(entity);
                }
            });

		});
	}

	/**
	 * Throws if an IP location is already known; discardIpLocationInfo clears it. Starts a server
	 * request for an auto-detected location and keeps the task until onIpLocationDetectFinish
	 * handles it.
	 */
	public LocationInfoDownloadTask startIpLocationDetectTask() {
		if (myIpLocationInfo != null) {
			throw new IllegalStateException("myIpLocactionInfo is already known");
		}
		ServerLocationInfoRequest request = new ServerLocationInfoRequest("auto") ;
		request.clientItem = "IpLocationDetectTask";
		myIpLocationDetectTask = new LocationInfoDownloadTask(request, this);
		myIpLocationDetectTask.setName("IpLocationDetectTask");
		myIpLocationDetectTask.onFinishSignal.add(onIpLocationDetectFinish);
		myIpLocationDetectTask.start();
		return myIpLocationDetectTask;
	}

	/**
	 * Tells if the ip location detect task is running
	 */
	public boolean isIpLocationDetectTaskPending() {
		return myIpLocationDetectTask != null && myIpLocationDetectTask.isRunning();
	}

	/**
	 * Cancelled or failed runs return early and leave the listener and the task reference in
	 * place. On success, the server id becomes the IP location, and the info is marked
	 * auto-detected with a landscape. Everything is then flagged and applied so listeners see the
	 * new home source.
	 */
	private EventListener<rs.lib.event.Event> onIpLocationDetectFinish = new EventListener<rs.lib.event.Event>() {
		@Override
		public void onEvent(rs.lib.event.Event event) {
			TaskEvent e = (TaskEvent)event;
			LocationInfoDownloadTask t = (LocationInfoDownloadTask)e.getTask();

			// ignore normal cancellation
			if (t.isCancelled()) return;

			if (t.getError() != null) {
				Debug.logSevere("ipLocationDetect task error...\n" + t.getError());
				return;
			}
			t.onFinishSignal.remove(onIpLocationDetectFinish);
			myIpLocationDetectTask = null;
			LocationInfo linfo = t.getInfo();
			if (myIpLocationInfo != null) {
				// Detection starts only when no IP location exists, so one appearing while it ran
				// ends here with the log buffer attached.
				throw new IllegalStateException("IpLocation is not null, log...\n" + Debug.getLogBuffer());
			}
			myIpLocationInfo = new IpLocationInfo();
			myIpLocationInfo.setLocationId(linfo.getServerInfo().getId());
			Debug.logDebug("ip location detected...\n" + linfo);
			linfo.setLandscapeId("com.yowindow.village");
			linfo.setIsAutoDetected(true);
			linfo.apply();
			invalidate();
			apply();
		}
	};

	/**
	 * Dispatcher thread only. Returns short ids of the location's server landscape items whose
	 * photo landscape is known locally and not yet notified. Returns an empty array for a null id
	 * or no items. A non-null id must have a LocationInfo.
	 */
	public String[] findLandscapesToNotifyAbout (String locationId) {
		if (locationId == null) return new String[0];
		RsSystemContext.getInstance().dispatcher.assertThread();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		ServerLocationInfo serverInfo = info.getServerInfo();
		ServerLocationInfo.LandscapeItem[] items = serverInfo.getLandscapeItems();
		if (items == null  || items.length == 0) {
			return new String[0];
		}
		List<String> result = new ArrayList<>();
		int count = items.length;
		for(int i = 0; i < count; i++) {
			ServerLocationInfo.LandscapeItem item = items[i];
			String id = item.shortId;
			String fullId = LandscapeServer.resolvePhotoLandscapeUrl(id);
			LandscapeInfo linfo = LandscapeInfoCollection.geti().get(fullId);
			if (linfo == null || linfo.isNotified()) continue;
			result.add(item.shortId);
		}
	    return result.toArray(new String[result.size()]);
	}

	/**
	 * Same selection as findLandscapesToNotifyAbout, but flags each landscape notified and applies
	 * it, then applies the collection once.
	 */
	public void markAllLandscapesNotified(String locationId) {
		if (locationId == null) return;
		RsSystemContext.getInstance().dispatcher.assertThread();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		ServerLocationInfo serverInfo = info.getServerInfo();
		ServerLocationInfo.LandscapeItem[] items = serverInfo.getLandscapeItems();
		if (items == null  || items.length == 0) return;
		int count = items.length;
		for(int i = 0; i < count; i++) {
			ServerLocationInfo.LandscapeItem item = items[i];
			String id = item.shortId;
			String fullId = LandscapeServer.resolvePhotoLandscapeUrl(id);
			LandscapeInfo linfo = LandscapeInfoCollection.geti().get(fullId);
			if (linfo == null || linfo.isNotified()) continue;
			linfo.setNotified(true);
			linfo.apply();
		}
		LandscapeInfoCollection.geti().apply();
    }

	public boolean isAndroidGeoLocationEnabled() {
		// On API 19+ a missing setting leaves mode at 0, which equals LOCATION_MODE_OFF, so the
		// result is false. Older versions treat a non-empty allowed-providers string as enabled.
		if (Build.VERSION.SDK_INT >= 19) {
			int mode = 0;
			try {
				mode = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			return mode == Settings.Secure.LOCATION_MODE_OFF ? false : true;
		} else {
			String provider = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(provider);
		}
	}

    public synchronized List<String> getRecentLocations() {
        // A read-only view of the current list, not a snapshot. readRecentLocationsJson and the
        // duplicate filter in removeRecent replace the list, after which an earlier view keeps the
        // old one.
        return Collections.unmodifiableList(myRecentLocations);
    }

    public LocationInfoDownloadTask getIpLocationDetectTask() {
        return myIpLocationDetectTask;
    }

    /**
     * The monitor is not created here; setGeoLocationMonitor must supply it before watching or
     * transient weather search.
     */
    public LocationManager() {
		myContext = RsSystemContext.getInstance().getContext();
		myGeoLocationInfo = new GeoLocationInfo();
	}

	public void setTransientWeatherRadiusMeters(long radius) {
        if (myTransientWeatherRadiusMeters == radius) return;
	    myTransientWeatherRadiusMeters = radius;
    }

    public Timer getLiveTimer() {
        return myLiveTimer;
    }

    /**
     * Change event carrying the moved entry's index before removal and its index after
     * reinsertion.
     */
    public static class RecentMoved extends Event {
		public int from;
		public int to;

		public RecentMoved (int from, int to) {
			super(Companion.getChange());
			this.from = from;
			this.to = to;
		}
	}
}
