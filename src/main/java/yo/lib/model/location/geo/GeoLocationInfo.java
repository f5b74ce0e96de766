/*
 * Keeps the last position fix and the current-location choices, all guarded by the object's lock.
 * Each setter compares the new value with the stored one and returns when they are equal.
 * Otherwise it stores the value and marks a pending LocationInfoDelta: a landscape change sets
 * only landscape, and every other change sets all. apply() takes and clears the pending delta,
 * then dispatches it once, so several changes between calls arrive as one event. readJson() loads
 * saved state, and writeJson() writes back only the values that are set.
 */
package yo.lib.model.location.geo;

import org.json.JSONObject;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

import yo.lib.model.location.LocationInfoDelta;
import yo.lib.model.location.LocationUtil;

/**
 * The device's last known position and the location it resolved to, plus the user's choices for
 * the "current location" (landscape, season, providers). apply() dispatches onChange with a
 * LocationInfoDelta when something changed.
 */
public class GeoLocationInfo {
	public Signal onChange = new Signal();

	/**
	 * NaN means no known position; writeJson() skips NaN coordinates.
	 */
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private String myLocationId;
	private long myLocationIdTimestamp;
	private String myLandscape;
	private String mySeasonId;
	private String myCurrentProviderId;
	private String myForecastProviderId;
	private LocationInfoDelta myDelta;

	public synchronized double getLatitude() {
		return myLatitude;
	}

	public synchronized double getLongitude() {
		return myLongitude;
	}

	public synchronized void setCoordinates(double latitude, double longitude) {
		// Exact comparison: NaN never equals NaN, so setting NaN again still marks a change.
		if (myLatitude == latitude && myLongitude == longitude) return;
		myLatitude = latitude;
		myLongitude = longitude;
		requestDelta().all = true;
	}

	public synchronized String getLocationId() {
		return myLocationId;
	}

	/**
	 * Also stamps the time the id was found (see getLocationIdTimestamp).
	 */
	public synchronized void setLocationId(String id) {
		id = LocationUtil.normalizeId(id);
		// The time is stamped before the equality check, so reporting the same id again refreshes
		// the timestamp without making a delta.
		myLocationIdTimestamp = TimeUtils.currentTimeMillis();
		if (Utils.equal(myLocationId, id)) return;
		myLocationId = id;
		requestDelta().all = true;
	}

	public synchronized long getLocationIdTimestamp() {
		return myLocationIdTimestamp;
	}

	public synchronized String getLandscape() {
		return myLandscape;
	}

	public synchronized void setLandscape(String id) {
		if (Utils.equal(myLandscape, id)) return;
		myLandscape = id;
		requestDelta().landscape = true;
	}

	public synchronized String getSeasonId() {
		return mySeasonId;
	}

	public synchronized void setSeasonId(String id) {
		if (Utils.equal(mySeasonId, id)) return;
		mySeasonId = id;
		requestDelta().all = true;
	}

	public synchronized String getProviderId(String requestId) {
		if ("current".equals(requestId)) return myCurrentProviderId;
		if ("forecast".equals(requestId)) return myForecastProviderId;
		return null;
	}

	public synchronized void setProviderId(String requestId, String providerId) {
		// An unknown requestId with a null providerId returns here, before the exception, because
		// getProviderId() gives null for it.
		if (Utils.equal(getProviderId(requestId), providerId)) return;
		if ("current".equals(requestId)) myCurrentProviderId = providerId;
		else if ("forecast".equals(requestId)) myForecastProviderId = providerId;
		else throw new IllegalArgumentException("Unexpected requestId=" + requestId);
		requestDelta().all = true;
	}

	private LocationInfoDelta requestDelta() {
		// Created lazily, so all changes before the next apply() fold into one delta. It is only
		// called with the lock held.
		if (myDelta == null) myDelta = new LocationInfoDelta();
		return myDelta;
	}

	public void apply() {
		LocationInfoDelta delta;
		synchronized (this) {
			if (myDelta == null) return;
			delta = myDelta;
			myDelta = null;
		}
		// Dispatched outside the synchronized block, so listeners run without holding this
		// object's lock.
		onChange.dispatch(new DataEvent(Event.Companion.getChange(), delta));
	}

	/**
	 * geoJson holds everything writeJson writes; lastGeoJson, when given, holds the last fix
	 * (locationId, timestamp, latitude, longitude) and wins over geoJson.
	 */
	public synchronized void readJson(JSONObject geoJson, JSONObject lastGeoJson) {
		if (geoJson != null) {
			myLandscape = geoJson.optString("landscape", null);
			mySeasonId = geoJson.optString("seasonId", null);
			myCurrentProviderId = geoJson.optString("currentProviderId", null);
			myForecastProviderId = geoJson.optString("forecastProviderId", null);
			readFix(geoJson);
		}
		if (lastGeoJson != null) {
			// Read after geoJson, so each fix key present here overrides the saved value, while
			// keys missing here keep geoJson's value.
			readFix(lastGeoJson);
		}
		// All is marked even when both arguments are null, so the next apply() dispatches.
		requestDelta().all = true;
	}

	private void readFix(JSONObject json) {
		// has() guards each key, so an absent key keeps the current value instead of resetting it.
		if (json.has("locationId")) myLocationId = LocationUtil.normalizeId(json.optString("locationId", null));
		if (json.has("timestamp")) myLocationIdTimestamp = json.optLong("timestamp", 0);
		if (json.has("latitude")) myLatitude = json.optDouble("latitude", Double.NaN);
		if (json.has("longitude")) myLongitude = json.optDouble("longitude", Double.NaN);
	}

	public synchronized void writeJson(JSONObject json) {
		try {
			json.putOpt("landscape", myLandscape);
			json.putOpt("seasonId", mySeasonId);
			json.putOpt("currentProviderId", myCurrentProviderId);
			json.putOpt("forecastProviderId", myForecastProviderId);
			json.putOpt("locationId", myLocationId);
			// Zero counts as never stamped and is not written.
			if (myLocationIdTimestamp != 0) json.put("timestamp", myLocationIdTimestamp);
			if (!Double.isNaN(myLatitude)) json.put("latitude", myLatitude);
			if (!Double.isNaN(myLongitude)) json.put("longitude", myLongitude);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized String toString() {
		return "locationId=" + myLocationId + ", lat=" + myLatitude + ", lon=" + myLongitude + ", landscape=" + myLandscape;
	}
}
