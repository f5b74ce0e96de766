package yo.lib.model.weather;

import java.util.Map;

/**
 * What to load: a location, a request kind ("current", "forecast", "nowcasting") and optionally a
 * provider and a station. Flags tell how to load it.
 */
public class WeatherRequest {
	private final String myLocationId;
	private final String myRequestId;
	/**
	 * Null lets the server choose.
	 */
	public String providerId;
	private String myStationId;
	public String clientItem;
	public boolean background;
	public boolean ignoreLocalCache;
	public boolean ignoreServerCache;
	public boolean manual;
	/**
	 * Extra query parameters, for example "icao".
	 */
	public Map<String, String> params;

	public WeatherRequest(String locationId, String requestId) {
		myLocationId = locationId;
		myRequestId = requestId;
	}

	public String getLocationId() {
		return myLocationId;
	}

	public String getRequestId() {
		return myRequestId;
	}

	public String getProviderId() {
		return providerId;
	}

	public void setProviderId(String value) {
		providerId = value;
	}

	public String getStationId() {
		return myStationId;
	}

	public void setStationId(String value) {
		myStationId = value;
	}

	/**
	 * The provider the server is asked for, also the one the cache keys the answer by; an empty id
	 * counts as none.
	 */
	public String resolveServerProviderId() {
		if (providerId == null || providerId.length() == 0) return null;
		return providerId;
	}

	@Override
	public String toString() {
		return "locationId=" + myLocationId + ", requestId=" + myRequestId + ", providerId=" + providerId + ", stationId=" + myStationId
			+ ", clientItem=" + clientItem + ", background=" + background + ", ignoreLocalCache=" + ignoreLocalCache
			+ ", ignoreServerCache=" + ignoreServerCache + ", manual=" + manual + ", params=" + params;
	}
}
