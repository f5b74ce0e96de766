package yo.lib.model.location;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.geo.EarthPosition;
import rs.lib.util.Utils;

import yo.lib.model.location.climate.SeasonMap;

/**
 * What the server knows about a location, read from its "l" node:
 * {"id", "name", "path" (country/region/.../id geonames ids), "city" (the city of a district),
 * "digest", "e_city_digest", "feature_code", "lat", "lon", "timezone" (hours from GMT), "icao", "yrno_path",
 * "landscape", "landscapes":[{"shortId", "name", "version"}], "providers":{"current", "forecast"},
 * "station":{"id", "name", "type"}, "seasons":{"1".."12": season}}.
 * writeJson writes the same form, so readJson reads back what was saved.
 * Provider and station changes made by the client mark the info invalid until apply().
 */
public class ServerLocationInfo {
	private String myId;
	private String myName;
	private String myPath;
	private String myCityId;
	private String myDigest;
	private String myFeatureCode;
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private float myTimeZone = Float.NaN;
	private String myIcao;
	private String myYrnoPath;
	private String myLandscapeId;
	private LandscapeItem[] myLandscapeItems;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private StationInfo myStationInfo;
	private SeasonMap mySeasonMap = new SeasonMap();
	private boolean myIsInvalid;

	public ServerLocationInfo() {
	}

	public ServerLocationInfo(JSONObject node) {
		readServerNode(node);
	}

	public void readServerNode(JSONObject node) {
		if (node == null) throw new IllegalArgumentException("node is null");
		myId = LocationUtil.normalizeId(optString(node, "id"));
		myName = optString(node, "name");
		myPath = optString(node, "path");
		myCityId = LocationUtil.normalizeId(optString(node, "city"));
		myDigest = optString(node, "digest");
		myFeatureCode = optString(node, "feature_code");
		myLatitude = optDouble(node, "lat");
		myLongitude = optDouble(node, "lon");
		myTimeZone = (float) optDouble(node, "timezone");
		myIcao = optString(node, "icao");
		myYrnoPath = optString(node, "yrno_path");
		myLandscapeId = optString(node, "landscape");
		JSONArray landscapes = node.optJSONArray("landscapes");
		myLandscapeItems = null;
		if (landscapes != null) {
			myLandscapeItems = new LandscapeItem[landscapes.length()];
			for (int i = 0; i < landscapes.length(); i++) {
				JSONObject o = landscapes.optJSONObject(i);
				LandscapeItem item = new LandscapeItem();
				if (o != null) {
					item.shortId = o.has("shortId") ? optString(o, "shortId") : optString(o, "id");
					item.name = optString(o, "name");
					item.version = o.optInt("version", 0);
				}
				myLandscapeItems[i] = item;
			}
		}
		JSONObject providers = node.optJSONObject("providers");
		myCurrentProviderId = providers == null ? null : optString(providers, "current");
		myForecastProviderId = providers == null ? null : optString(providers, "forecast");
		myStationInfo = StationInfo.fromJson(node.optJSONObject("station"));
		mySeasonMap.readJson(node.optJSONObject("seasons"));
	}

	/**
	 * False for a missing node or a node without id.
	 */
	public boolean readJson(JSONObject json) {
		if (json == null || optString(json, "id") == null) return false;
		readServerNode(json);
		return true;
	}

	public void writeJson(JSONObject json) {
		try {
			json.putOpt("id", myId);
			json.putOpt("name", myName);
			json.putOpt("path", myPath);
			json.putOpt("city", myCityId);
			json.putOpt("digest", myDigest);
			json.putOpt("feature_code", myFeatureCode);
			if (!Double.isNaN(myLatitude)) json.put("lat", myLatitude);
			if (!Double.isNaN(myLongitude)) json.put("lon", myLongitude);
			if (!Float.isNaN(myTimeZone)) json.put("timezone", (double) myTimeZone);
			json.putOpt("icao", myIcao);
			json.putOpt("yrno_path", myYrnoPath);
			json.putOpt("landscape", myLandscapeId);
			if (myLandscapeItems != null) {
				JSONArray a = new JSONArray();
				for (LandscapeItem item : myLandscapeItems) {
					JSONObject o = new JSONObject();
					o.putOpt("shortId", item.shortId);
					o.putOpt("name", item.name);
					o.put("version", item.version);
					a.put(o);
				}
				json.put("landscapes", a);
			}
			if (myCurrentProviderId != null || myForecastProviderId != null) {
				JSONObject providers = new JSONObject();
				providers.putOpt("current", myCurrentProviderId);
				providers.putOpt("forecast", myForecastProviderId);
				json.put("providers", providers);
			}
			if (myStationInfo != null) {
				JSONObject station = new JSONObject();
				myStationInfo.writeJson(station);
				json.put("station", station);
			}
			json.put("seasons", mySeasonMap.toJson());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	public String getPath() {
		return myPath;
	}

	public String getCityId() {
		return myCityId;
	}

	/**
	 * A district (a part of a city) names its city.
	 */
	public boolean isDistrict() {
		return myCityId != null;
	}

	public String getDigest() {
		return myDigest;
	}

	/**
	 * Makes the next digest comparison fail, so the info is downloaded again.
	 */
	public void discardDigest() {
		myDigest = null;
	}

	public String getFeatureCode() {
		return myFeatureCode;
	}

	/**
	 * Null when the server gave no coordinates.
	 */
	public EarthPosition getEarthPosition() {
		if (Double.isNaN(myLatitude) || Double.isNaN(myLongitude)) return null;
		return new EarthPosition(myLatitude, myLongitude);
	}

	/**
	 * Hours from GMT, NaN when unknown.
	 */
	public float getTimeZone() {
		return myTimeZone;
	}

	public String getIcao() {
		return myIcao;
	}

	public String getYrnoPath() {
		return myYrnoPath;
	}

	public LandscapeItem[] getLandscapeItems() {
		return myLandscapeItems;
	}

	/**
	 * The landscape the server suggests for the place, null for none.
	 */
	public String resolveLandscapeId() {
		return myLandscapeId;
	}

	public SeasonMap getSeasonMap() {
		return mySeasonMap;
	}

	public String getProviderId(String requestId) {
		if ("current".equals(requestId)) return myCurrentProviderId;
		if ("forecast".equals(requestId)) return myForecastProviderId;
		return null;
	}

	public void setProviderId(String requestId, String providerId) {
		if (Utils.equal(getProviderId(requestId), providerId)) return;
		if ("current".equals(requestId)) myCurrentProviderId = providerId;
		else if ("forecast".equals(requestId)) myForecastProviderId = providerId;
		else throw new IllegalArgumentException("Unexpected requestId=" + requestId);
		myIsInvalid = true;
	}

	public StationInfo getStationInfo() {
		return myStationInfo;
	}

	public void setStationInfo(StationInfo stationInfo) {
		String oldId = myStationInfo == null ? null : myStationInfo.getId();
		String newId = stationInfo == null ? null : stationInfo.getId();
		myStationInfo = stationInfo;
		if (!Utils.equal(oldId, newId)) {
			myIsInvalid = true;
		}
	}

	public boolean isInvalid() {
		return myIsInvalid;
	}

	public void apply() {
		myIsInvalid = false;
	}

	private static String optString(JSONObject json, String key) {
		if (json.isNull(key)) return null;
		return json.optString(key, null);
	}

	private static double optDouble(JSONObject json, String key) {
		return json.optDouble(key, Double.NaN);
	}

	public static class LandscapeItem {
		public String shortId;
		public String name;
		public int version;

		/**
		 * Items are the same landscape when their short ids are; versions may differ.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof LandscapeItem)) return false;
			return Utils.equal(shortId, ((LandscapeItem) o).shortId);
		}

		@Override
		public int hashCode() {
			return shortId == null ? 0 : shortId.hashCode();
		}
	}
}
