/*
 * Holds one cached weather result for a location, request kind and provider, together with its
 * download times, expiry age, last error and station id, and converts it to and from JSON.
 * readJson picks the model class from the request id, and writeJson writes the same keys back; the
 * save-pending flag lives only in memory. The string setters and setDownloadTime(long) pass values
 * through correctDownloadTime, which replaces times more than a second ahead of now with now.
 * isExpired, isUpdated and getNextUpdateTime all work from the successful download time, where 0
 * or null means there has been none.
 */
package yo.lib.model.weather.cache;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.json.JsonUtils;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.ForecastWeatherModel;

public class WeatherCacheEntity implements Cloneable {
	public static interface Callback {
		void run(WeatherCacheEntity e);
	}
	/**
	 * Default ids for a missing value; getProviderId turns the default provider id back into null.
	 */
	private static final String DEFAULT_LOCATION_ID = "";
	private static final String DEFAULT_PROVIDER_ID = "";
	private static final String DEFAULT_REQUEST_ID = "";
	private static final String KEY_LOCATION_ID = "locationId";
	private static final String KEY_WEATHER_MODEL = "weatherModel";
	private static final String KEY_DOWNLOAD_TIME = "downloadTime";
	private static final String KEY_SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime";
	private static final String KEY_EXPIRE_AGE_SEC = "expireAgeSec";
	private static final String KEY_ERROR = "error";
	private static final String KEY_REQUEST_ID = "requestId";
	private static final String KEY_INTERNAL_PROVIDER_ID = "internalProviderId";
	private static final String KEY_STATION_ID = "stationId";
	/**
	 * 1 * 3600 * 1000 = 3,600,000 ms, one hour; this and the eight-hour value of 28,800,000 ms fit
	 * in int arithmetic.
	 */
	private static final long CURRENT_WEATHER_AGE_EXPIRED_MS = 1*3600*1000;
	private static final long FORECAST_WEATHER_AGE_EXPIRED_MS = 8*3600*1000;
	private String myLocationId = DEFAULT_LOCATION_ID;
	private WeatherModel weatherModel;
	private String myRequestId = DEFAULT_REQUEST_ID;
	private String myInternalProviderId = DEFAULT_PROVIDER_ID;
	private String myStationId;
	private String myDownloadTime;

	private String mySuccessfulDownloadTime;
	/**
	 * Seconds handed to WeatherManager.getUpdateDelaySec by getNextUpdateTime; readJson sets it to
	 * 0 when the key is missing.
	 */
	private int myExpireAgeSec;
	private AppException myError;

	/**
	 * Whether entity is marked to be saved later. 
	 * Not written to JSON.
	 */
	private boolean mySavePending;

	public WeatherCacheEntity() {
	}
	
	/**
	 * Null location and request ids are rejected, but a null provider id is stored as the default,
	 * so clone can pass getProviderId's null straight back in.
	 */
	public WeatherCacheEntity(String locationId, String requestId, String providerId) {
		Utils.assertNotNull(locationId, "locationId can NOT be null");
		myLocationId = locationId;
		Utils.assertNotNull(requestId, "requestId can NOT be null");
		myRequestId = requestId;
		if (providerId == null) {
			providerId = DEFAULT_PROVIDER_ID;
		}
		myInternalProviderId = providerId;
	}
	
	public String getLocationId() {
		return myLocationId;
	}

	public void setLocationId(String locationId) {
		Utils.assertNotNull(locationId, "locationId can NOT be null");
		myLocationId = locationId;
	}

	public String getRequestId() {
		return myRequestId;
	}

	public void setRequestId(String requestId) {
		Utils.assertNotNull(requestId, "requestId can NOT be null");
		myRequestId = requestId;
	}

	public String getInternalProviderId() {
		return myInternalProviderId;
	}

	public void setInternalProviderId(String providerId) {
		Utils.assertNotNull(providerId, "providerId can NOT be null");
		myInternalProviderId = providerId;
	}
	
	public String getStationId() {
		return myStationId;
	}
	
	public void setStationId(String stationId) {
		myStationId = stationId;
	}
	
	/**
	 * True when there was never a successful download, or when it is older than one hour for
	 * "current" and "nowcasting" (which comes with current weather) or eight hours for "forecast".
	 * Any other requestId throws.
	 */
	public boolean isExpired() {
		long m = TimeUtils.currentTimeMillis();
		long t = getSuccessfulDownloadTimeAsDate();
		// Checked before the request id, so an entity with no successful download returns true
		// even when its request id is unknown.
		if (t == 0) return true;
		long age;
		if ("current".equals(myRequestId) || "nowcasting".equals(myRequestId)) {
			age = CURRENT_WEATHER_AGE_EXPIRED_MS;
		} else if ("forecast".equals(myRequestId)) {
			age = FORECAST_WEATHER_AGE_EXPIRED_MS;
		} else {
			throw new IllegalStateException("Unexpected requestId=" + myRequestId);
		}
		// Strictly greater: for "current", a download exactly 3,600,000 ms ago is still fresh, and
		// one millisecond later it is expired.
		return m - t > age;
	}
	
	public boolean isUpdated() {
		long t = getNextUpdateTime();
		// No successful download means the entity never counts as updated.
		if (t == 0) return false;
		long m = TimeUtils.currentTimeMillis();
		return m <= t;
	}

	public long getNextUpdateTime() {
		if (mySuccessfulDownloadTime == null) return 0;
		// The 1000L makes the product long; an update delay of 1800 s gives the download time plus
		// 1,800,000 ms.
		long t = TimeUtils.parseTime(mySuccessfulDownloadTime) + WeatherManager.getUpdateDelaySec(getExpireAgeSec()) * 1000L;
		return t;
	}

	public String getDownloadTime() {
		return myDownloadTime;
	}

	public long getDownloadTimeAsDate() {
		if (TextUtils.isEmpty(myDownloadTime)) return 0;
		return TimeUtils.parseTime(myDownloadTime);
	}

	@Override
	public Object clone() {
		// Built through the constructor, so the null that getProviderId returns for the default
		// provider is turned back into the default.
		WeatherCacheEntity copy = new WeatherCacheEntity(myLocationId, myRequestId, getProviderId());
		// Plain assignment, so the copy and this entity share one model object.
		copy.weatherModel = weatherModel;
		copy.myDownloadTime = myDownloadTime;
		// Goes through the string setter, so the copied time is checked again against the clock.
		copy.setSuccessfulDownloadTime(mySuccessfulDownloadTime);
		copy.setExpireAgeSec(myExpireAgeSec);
		copy.setError(myError);
		copy.setStationId(myStationId);
		return copy;
	}

	/**
	 * Returns a copy of the entity, or null for null
	 */
	public static WeatherCacheEntity clone(WeatherCacheEntity src) {
		return src == null ? null : (WeatherCacheEntity)src.clone();
	}
	
	@Override
	public String toString() {
		return super.toString() + ": " + asString();
	}
	
	public String asString() {
		// hasJson reports whether a weather model is attached.
		return String.format("location=%s, request=%s, provider=%s, hasJson=%b", myLocationId, myRequestId, myInternalProviderId, weatherModel != null);
	}

	public int getExpireAgeSec() {
		return myExpireAgeSec;
	}

	public void setExpireAgeSec(int expireAgeSec) {
		myExpireAgeSec = expireAgeSec;
	}

	public AppException getError() {
		return myError;
	}

	public void setError(AppException error) {
		myError = error;
	}

	public String getSuccessfulDownloadTime() {
		return mySuccessfulDownloadTime;
	}
	
	public long getSuccessfulDownloadTimeAsDate() {
		if (TextUtils.isEmpty(mySuccessfulDownloadTime)) return 0;
		return TimeUtils.parseTime(mySuccessfulDownloadTime);
	}

	public void setSuccessfulDownloadTime(String value) {
		mySuccessfulDownloadTime = correctDownloadTime(value);
	}

	public void setSuccessfulDownloadTime(long gmt) {
		// Unlike the string overload and setDownloadTime(long), this stores the formatted value
		// without the future-time check.
		mySuccessfulDownloadTime = downloadTimeToString(gmt);
	}

	/**
	 * Sets download time as time string
	 * @param value
	 */
	public void setDownloadTime(String value) {
		myDownloadTime = correctDownloadTime(value);
	}
	
	/**
	 * Sets download time as GMT value
	 * @param gmt time as GMT
	 */
	public void setDownloadTime(long gmt) {
		setDownloadTime(downloadTimeToString(gmt));
	}
	
	public static String downloadTimeToString(long gmt) {
		return TimeUtils.formatGmt(gmt);
	}
	
	/**
	 * Null or empty input parses as 0 and is returned unchanged. Up to 1000 ms ahead is accepted;
	 * with now at 10,000 ms, a value that parses to 12,000 is replaced by the formatted 10,000 and
	 * an analytics event is logged.
	 */
	private String correctDownloadTime(String value) {
		long gmt = TimeUtils.currentTimeMillis(); // GMT
		long t = TextUtils.isEmpty(value) ? 0 : TimeUtils.parseTime(value);
		if (t != 0 && t > gmt + 1000L) {
			String realDownloadTimeString = TimeUtils.formatGmt(gmt);
			Logger.logAnalyticsEvent("WeatherCacheEntity.correctDownloadTime(). Download time is in the future",
					"gmt=" + gmt + ", downloadTime=" + t
					+ ", downloadTimeString=" + value
					+ ", correctedTime=" + realDownloadTimeString
					+ ", trace...\n" + Utils.currentStackTrace());
			value = realDownloadTimeString;
		}
		return value;
	}

	public WeatherModel getWeatherModel() {
		return weatherModel;
	}

	public void setWeatherModel(WeatherModel json) {
		this.weatherModel = json;
	}

	public String getProviderId() {
		// Maps the default id back to null for callers.
		return DEFAULT_PROVIDER_ID.equals(myInternalProviderId) ? null : myInternalProviderId;
	}

	public boolean isSavePending() {
		return mySavePending;
	}

	public void setSavePending(boolean savePending) {
		mySavePending = savePending;
	}

	/**
	 * Reads JSON object data
	 */
	public void readJson(JSONObject o) {
		// The identity fields are overwritten first and fall back to the defaults when their keys
		// are missing.
		myLocationId = JsonUtils.getString(o, KEY_LOCATION_ID, DEFAULT_LOCATION_ID);
		myRequestId = JsonUtils.getString(o, KEY_REQUEST_ID, DEFAULT_REQUEST_ID);
		myInternalProviderId = JsonUtils.getString(o, KEY_INTERNAL_PROVIDER_ID, DEFAULT_PROVIDER_ID);

		JSONObject j = (JSONObject) JsonUtils.getJsonObject(o, KEY_WEATHER_MODEL);
		if (j != null) {
			WeatherModel model;
			if ("current".equals(myRequestId)) {
				// A "current" model that carries intervals is reported, but it is still read as
				// CurrentWeatherModel.
				if (JsonUtils.getValue(j, "intervals") != null) {
					Crashlytics.setString("requestId",	myRequestId);
					Crashlytics.setString("jsonWeather",JsonUtils.toJsonString(j));
					Crashlytics.logException(new IllegalStateException("Current weather includes intervals"));
				}
				model = new CurrentWeatherModel();
			} else if ("forecast".equals(myRequestId) || "nowcasting".equals(myRequestId)) {
				model = new ForecastWeatherModel();
			} else {
				// unexpected requestId, the rest of the data is not read
				Crashlytics.setString("requestId", myRequestId);
				Crashlytics.logException(new IllegalStateException("unexpected requestId"));
				// Only reached when a model object is present; the times, expiry age, error and
				// station id then keep whatever values this object already had.
				return;
			}
			model.readJson(j);
			this.weatherModel = model;
		}
		// Read as stored, without the future-time correction the setters apply.
		mySuccessfulDownloadTime = JsonUtils.getString(o, KEY_SUCCESSFUL_DOWNLOAD_TIME, (String)null);
		myDownloadTime = JsonUtils.getString(o, KEY_DOWNLOAD_TIME, (String)null);
		myExpireAgeSec = JsonUtils.getInt(o, KEY_EXPIRE_AGE_SEC, 0);
		j = (JSONObject) JsonUtils.getJsonObject(o, KEY_ERROR);
		// The error is replaced only when the key is present; otherwise any earlier error stays.
		if (j != null) myError = AppException.fromJson(j);
		myStationId = JsonUtils.getString(o, KEY_STATION_ID,  (String)null);
	}
	
	/**
	 * Serializes data into JSON
	 */
	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		writeJson(o);
		return o;
	}
	
	/**
	 * Serializes data to JSON
	 */
	public void writeJson(JSONObject o) {
		// Writes the same keys readJson reads; the save-pending flag is left out.
		JsonUtils.putString(o, KEY_LOCATION_ID, myLocationId);
		JsonUtils.putString(o, KEY_REQUEST_ID, myRequestId);
		JsonUtils.putString(o, KEY_INTERNAL_PROVIDER_ID, myInternalProviderId);
		if (weatherModel != null) {
			JSONObject j = new JSONObject();
			weatherModel.writeJson(j);
			JsonUtils.putJson(o, KEY_WEATHER_MODEL, j);
		}
		JsonUtils.putString(o, KEY_SUCCESSFUL_DOWNLOAD_TIME, mySuccessfulDownloadTime);
		JsonUtils.putString(o, KEY_DOWNLOAD_TIME, myDownloadTime);
		JsonUtils.putInt(o, KEY_EXPIRE_AGE_SEC, myExpireAgeSec);
		if (myError != null) {
			JSONObject j = new JSONObject();
			myError.toJson(j);
			JsonUtils.putJson(o, KEY_ERROR, j);
		}
		JsonUtils.putString(o, KEY_STATION_ID, myStationId);
	}

}
