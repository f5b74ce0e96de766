/*
 * Wraps a ServerLocationInfo with local overrides (name, ICAO, landscape, provider ids, season,
 * station, demo flag). Getters fall back to the server data when an override is null. Setters
 * record what changed in one pending LocationInfoDelta obtained through requestDelta(). apply()
 * sends that delta as a change event on onChange and clears it, so callers make several edits and
 * then call apply() once. State is saved and restored with readJson/writeJson, and the server part
 * sits under "server". District locations look up their city's LocationInfo in the
 * LocationInfoCollection singleton to resolve their landscape and title.
 */
package yo.lib.model.location;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

import org.json.JSONObject;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.geo.EarthPosition;
import rs.lib.event.DeltaEvent;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtils;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

import yo.lib.model.location.climate.SeasonMap;

public class LocationInfo extends EventDispatcher {
	/**
	 * Null only when the constructor got null and readJson has not run yet; isComplete() reports
	 * this, and most getters use it without a null check.
	 */
	private ServerLocationInfo myServerInfo;
	private boolean myIsAutoDetected;
	/**
	 * May be null
	 */
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private String myName;
	private String myIcao;
	/**
	 * May be null, then resolveLandscapeId() falls back to the server info.
	 */
	private String myLandscapeId;

	private String myCountryId;
	
	private String mySeasonId;
	
	private int myTrafficSide;
	
	private StationInfo myStationInfo;
	
	private boolean myIsDemo = false;

	/**
	 * Pending change set: requestDelta() creates it on demand and apply() clears it; null means
	 * nothing is waiting to be announced.
	 */
	private LocationInfoDelta myDelta;

	public LocationInfo(ServerLocationInfo serverInfo) {
		myServerInfo = serverInfo;
	}

	public synchronized ServerLocationInfo getServerInfo() {
		return myServerInfo;
	}
	
	public synchronized boolean isComplete() {
		return myServerInfo != null;
	}

	public synchronized String getId() {
		return myServerInfo.getId();
	}
	
	public synchronized void setIsAutoDetected(boolean b) {
		// The auto-detected flag records no delta, so changing it alone makes apply() dispatch
		// nothing.
		if (myIsAutoDetected == b) return;
		myIsAutoDetected = b;
	}
	
	public synchronized boolean isAutoDetected() {
		return myIsAutoDetected;
	}

	public synchronized String getName() {
		if (myName != null) return myName;
		return myServerInfo.getName();
	}
	
	public synchronized boolean hasName() {
		return myName != null;
	}

	/**
	 * There is no equality check here, so setting the same name still marks delta.all.
	 */
	public synchronized void setName(String name) {
		this.myName = name;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}

	public synchronized void setIcao(String icao) {
		this.myIcao = icao;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}

	public synchronized String getResolvedIcao() {
		if (myIcao != null) return myIcao;
		return myServerInfo.getIcao();
	}

	/**
	 * Returns only the local override, which may be null; getResolvedIcao() adds the server
	 * fallback.
	 */
	public synchronized String getIcao() {
		return myIcao;
	}

	public synchronized String getPath() {
		return myServerInfo.getPath();
	}
	
	public synchronized String getYrnoPath() {
		return myServerInfo.getYrnoPath();
	}

	public synchronized EarthPosition getEarthPosition() {
		return myServerInfo.getEarthPosition();
	}
	
	public synchronized float getTimeZone() {
		return myServerInfo.getTimeZone();
	}

	public synchronized SeasonMap getSeasonMap() {
		return myServerInfo.getSeasonMap();
	}

	/**
	 * Rejects "#global" when DeviceMetrics.isWatch is set, and only records a delta when the id
	 * really changes.
	 */
	public synchronized void setLandscapeId(String id) {
		if (DeviceMetrics.isWatch && "#global".equals(id)) {
			Logger.reportAssert("#global is not allowed on TVs.");
			return;
		}
		
		// The literal text "null" is logged and turned into a real null; writeJson throws if the
		// field ever holds that text.
		if ("null".equals(id)) {
			Throwable e = new IllegalStateException("landscape id is null string");
			Crashlytics.logException(e);
			id = null;
		}
		
		if (Utils.equal(myLandscapeId, id)) return;
		myLandscapeId = id;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}

	public synchronized String getLandscapeId() {
		return myLandscapeId;
	}

	/**
	 * For a district whose id differs from its normalized city id, the city's own override
	 * replaces this one, and a missing city throws. Only a null result then falls back to the
	 * server. Example: district override "x" with a city override of null gives null, so the
	 * district's server resolveLandscapeId() is used.
	 */
	public synchronized String resolveLandscapeId() {
		String id = myLandscapeId;
		if (myServerInfo.isDistrict()) {
			String cityId = LocationUtil.normalizeId(myServerInfo.getCityId());
			if (!Utils.equal(myServerInfo.getId(), cityId)) {
				LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
				if (cityInfo == null) throw new IllegalStateException("cityInfo is null for cityId=" + cityId + ", regionId=" + myServerInfo.getId());
				id = cityInfo.getLandscapeId();
			}
		}
		if (id != null) return id;
		id = myServerInfo.resolveLandscapeId();
		return id;
		
	}

	public synchronized long getTime() {
		float tz = myServerInfo.getTimeZone();
		// A NaN time zone gives 0 instead of a converted time.
		return Float.isNaN(tz) ? 0 : TimeUtils.fromTimeZone(tz);
	}
	
	/**
	 * Takes the path text before the first "/" and caches it: path "A/B/C" gives "A". With no path
	 * or no slash, it logs and returns null without caching, so the next call tries again.
	 */
	public synchronized String getCountryId() {
		if (myCountryId != null) return myCountryId;
		int i = -1;
		if (getPath() != null) {
			i = getPath().indexOf("/");
		}
		if (i == -1) {
			Logger.logSevere("LocationInfo.getCountryId(), country id missing");
			return null;
		}
		myCountryId = getPath().substring(0, i);
		return myCountryId;
	}
	
	public synchronized boolean isUsa()
	{
		return Utils.equal(getCountryId(), "6252001");
	}
	
	public synchronized boolean isCis()
	{
		String countryId = getCountryId();
		
		return Utils.equal(countryId, "2017370") || isUkraine() || Utils.equal(countryId, "630336") || Utils.equal(countryId, "1522867");
	}

	public boolean isUkraine() {
		return Utils.equal(getCountryId(), "690791");
	}
	
	public synchronized boolean isOrthodoxCountry()
	{
		// The two extra checks read the cached field directly; isCis() has already called
		// getCountryId() and filled it when the path allows.
		return isCis() || "3194884".equals(myCountryId) || "6290252".equals(myCountryId);
	}
	
	/**
	 * Reads the cached field directly, so it returns 0 until getCountryId() has cached an id, and
	 * for any other country.
	 */
	public synchronized long getIndependenceDate() {
		if ("6252001".equals(myCountryId)) return TimeUtils.fromDate(2000, 7, 4);
		if ("6251999".equals(myCountryId)) return TimeUtils.fromDate(2000, 7, 1);
		if ("2017370".equals(myCountryId)) return TimeUtils.fromDate(2000, 6, 12);
		return 0;
	}
	
	/**
	 * An empty provider id is logged and treated as null. Only "current" and "forecast" are
	 * stored: "nowcasting" is fixed, and any other request id throws, from getProviderId() or from
	 * the else branch.
	 */
	public void setProviderId(String requestId, String providerId) {
		if ("".equals(providerId)) {
			Logger.logSevereTagged("LocationInfo.setProviderId(), providerId is empty string","requestId=" + requestId + ", stack...\n" + Utils.currentStackTrace());
			providerId = null;
		}
		if (Utils.equal(getProviderId(requestId), providerId)) return;
		if ("current".equals(requestId)) myCurrentProviderId = providerId;
		else if ("forecast".equals(requestId)) myForecastProviderId = providerId;
		else throw new IllegalStateException("Unexpected providerId=" + providerId);
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}
	
	public String getProviderId(String requestId){
		if ("current".equals(requestId)) return myCurrentProviderId;
		if ("forecast".equals(requestId)) return myForecastProviderId;
		if ("nowcasting".equals(requestId)) return "foreca-nowcasting";
		throw new IllegalStateException("Unexpected requestId=" + requestId);
	}

	public String getSeasonId() {
		return mySeasonId;
	}
	
	public void setSeasonId(String seasonId) {
		if (Utils.equal(mySeasonId, seasonId)) return; 
		mySeasonId = seasonId;
		LocationInfoDelta delta = requestDelta();
		delta.all = true;
	}
	
	public StationInfo getStationInfo(){
		return myStationInfo;
	}
	
	public void setStationInfo(StationInfo stationInfo){
		// Compares by reference and marks only delta.stationInfo, not delta.all.
		if (myStationInfo == stationInfo) return;
		myStationInfo = stationInfo;
		LocationInfoDelta delta = requestDelta();
		delta.stationInfo = true;
	}

	// 1 = left-hand traffic, 2 = right-hand traffic
	public int getTrafficSide() {
		if (myTrafficSide != 0) return myTrafficSide;
		String countryId = LocationUtil.stripGn(getCountryId());
		myTrafficSide = 2;
		if (Arrays.asList(LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES).contains(countryId)) myTrafficSide = 1;
		return myTrafficSide;
	}
	
	public boolean isDemo() {
		return myIsDemo;
	}
	
	public void setDemo(boolean isDemo) {
		if (myIsDemo == isDemo) return;
		myIsDemo = isDemo;
	}

	/**
	 * The delta is taken and cleared under the lock, but the dispatch happens outside it, so
	 * listeners run without holding this object's monitor. Edits made during dispatch go into a
	 * new delta.
	 */
	public void apply() {
		if (myDelta == null) return;
		DeltaEvent e;
		synchronized (this) {
			e = new DeltaEvent(Event.Companion.getChange(), myDelta);
			myDelta = null;
		}
		onChange.dispatch(e);
	}

	/**
	 * Repeated calls before apply() return the same object, so the flags that callers set build up
	 * until the next apply().
	 */
	public synchronized LocationInfoDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new LocationInfoDelta();
		}
		return myDelta;
	}

	/**
	 * Creates server info if there is none. Returns false when the server part fails, leaving all
	 * other fields unchanged. On success it marks delta.all, and listeners hear of it only after
	 * apply().
	 */
	public synchronized boolean readJson(JSONObject j) {
		if (myServerInfo == null) {
			myServerInfo = new ServerLocationInfo();
		}
		
		JSONObject json = (JSONObject)JsonUtils.getObject(j, "server", false);
		if (!myServerInfo.readJson(json)) return false;
		// writeJson writes "auto" only when it is true, so a missing key reads as false.
		myIsAutoDetected = JsonUtils.getBoolean(j, "auto", false);

		myName = JsonUtils.getString(j, "name");

		myIcao = JsonUtils.getString(j, "icao");

		myLandscapeId = JsonUtils.getString(j, "landscape");

		myCurrentProviderId = JsonUtils.getString(j, "currentProviderId");
		myForecastProviderId = JsonUtils.getString(j, "forecastProviderId");
		if ("".equals(myCurrentProviderId)) myCurrentProviderId = null;
		if ("".equals(myForecastProviderId)) myForecastProviderId = null;

		mySeasonId = JsonUtils.getString(j, "seasonId");

		
		myIsDemo = JsonUtils.getBoolean(j, "demo", false);
		
		myStationInfo = StationInfo.fromJson(JsonUtils.getJsonObject(j, "station"));
		
		LocationInfoDelta delta = requestDelta();
		delta.all = true;

		return true;
	}

	/**
	 * Needs non-null server info. Station data is written only when present.
	 */
	public synchronized void writeJson(JSONObject j) {
		JSONObject serverJson = (JSONObject)JsonUtils.getObject(j, "server", true);
		myServerInfo.writeJson(serverJson);
		if (myIsAutoDetected) JsonUtils.putString(j, "auto", "true");

		if ("null".equals(myLandscapeId)) throw new IllegalStateException("myLandscapeId is null string");
		JsonUtils.putString(j, "name", myName);
		JsonUtils.putString(j, "icao", myIcao);
		
		JsonUtils.putString(j, "landscape", myLandscapeId);

		JsonUtils.putString(j, "currentProviderId", myCurrentProviderId);
		JsonUtils.putString(j, "forecastProviderId", myForecastProviderId);

		JsonUtils.putString(j, "seasonId", mySeasonId);
		
		JsonUtils.putBoolean(j, "demo", myIsDemo);

		
		if (myStationInfo != null) {
			JSONObject stationJson = JsonUtils.createJsonObject(j, "station");
			myStationInfo.writeJson(stationJson);
		}
		
	}
	
	/**
	 * For a district, the title is the city's name and the district's own name becomes the
	 * subtitle. For example, district "D" in city "C" gives "C, D" from formatTitleWithSubtitle().
	 * If the city is not in the collection, the event is logged and the location's own name is
	 * used.
	 */
	public String formatTitle () {
		String title = getName();
		if (getServerInfo().isDistrict ()) {
			String cityId = getServerInfo().getCityId();
			LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
			if (cityInfo == null) {
				Throwable e = new IllegalStateException("cityInfo missing");
				Crashlytics.setString("id", getId());
				Crashlytics.setString("cityId", cityId);
				Crashlytics.logException(e);
				return title;
			}
			title = cityInfo.getName();
		}
		return title;
	}
	
	public String formatTitleWithSubtitle() {
		String title = formatTitle();
		String subtitle = formatSubtitle();
		if (subtitle != null) title += ", " + subtitle;
		return  title;
	}

	public String formatSubtitle() {
		if (!getServerInfo().isDistrict()) return null;
		return getName();
	}

	/**
	 * Removes the server's "landscapes" entry from the dump. resolveLandscapeId() here can throw
	 * for a district whose city is missing.
	 */
	@Override
	public synchronized String toString() {
		JSONObject json = new JSONObject();
		writeJson(json);
		JsonUtils.putString(JsonUtils.getJsonObject(json, "server"), "landscapes", (String) null);
		String s = JsonUtils.toJsonString(json);
		s += "\nresolvedLandscapeId=" + resolveLandscapeId();
		s += "\nisDistrict()=" + myServerInfo.isDistrict();
		s += "\ncityId=" + LocationUtil.normalizeId(myServerInfo.getCityId());
		return s;
	}

	public boolean isGermany() {
		return Utils.equal(getCountryId(), "2921044");
	}

	/**
	 * Receives the DeltaEvent built by apply().
	 */
	public Signal onChange = new Signal();

	public boolean isWeekend(long moment) {
		// Day of week, Sunday = 1 ... Saturday = 7
		int day = TimeUtils.getDayOfWeek(moment);

		String countryId = getCountryId();
		// In Friday–Saturday countries, days 6 and 7 count as the weekend; everywhere else, days 7
		// and 1 do.
		boolean fridaySaturday = LocationConstants.FRI_SAT_WEEKEND_COUNTRIES_SET.contains(countryId);
		if (fridaySaturday) {
			return day == 6 || day == 7;
		}

		return day == 7 || day == 1;
	}
}
