package yo.lib.model.weather;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import rs.lib.RsSystemContext;
import rs.lib.event.Signal;
import rs.lib.task.ChildTaskEvent;
import rs.lib.task.TaskEvent;
import rs.lib.util.Utils;

import yo.lib.model.weather.cache.WeatherCache;

/**
 * Weather providers, the user's global provider choice, the weather cache and the registry of
 * running WeatherLoadTasks (one per location, request and provider).
 */
public class WeatherManager {
	public static final String[] CURRENT_PROVIDERS = {"foreca", "metar", "yrno"};
	public static final String[] FORECAST_PROVIDERS = {"foreca", "yrno", "nws"};
	public static final String[] DEBUG_FORECAST_PROVIDERS = {"foreca", "yrno", "nws", "foreca-nowcasting"};
	/**
	 * Used when the server sent no max-age.
	 */
	private static final long DEFAULT_UPDATE_DELAY_SEC = 15 * 60;
	private static final long MIN_UPDATE_DELAY_SEC = 60;
	private static final Map<String, String> PROVIDER_NAMES = new HashMap<>();

	static {
		PROVIDER_NAMES.put("foreca", "Foreca");
		PROVIDER_NAMES.put("foreca-nowcasting", "Foreca Nowcasting");
		PROVIDER_NAMES.put("metar", "METAR");
		PROVIDER_NAMES.put("yrno", "Yr.no");
		PROVIDER_NAMES.put("nws", "US National Weather Service");
	}

	private static WeatherManager ourInstance;

	public static synchronized WeatherManager geti() {
		if (ourInstance == null) {
			ourInstance = new WeatherManager();
		}
		return ourInstance;
	}

	/**
	 * The name shown for a provider id; the id itself when unknown, null for null.
	 */
	public static String getProviderName(String providerId) {
		if (providerId == null) return null;
		String name = PROVIDER_NAMES.get(providerId);
		return name != null ? name : providerId;
	}

	/**
	 * Seconds from a download to the next one for a server max-age, at least a minute.
	 */
	public static long getUpdateDelaySec(long maxAgeSec) {
		if (maxAgeSec <= 0) return DEFAULT_UPDATE_DELAY_SEC;
		return Math.max(maxAgeSec, MIN_UPDATE_DELAY_SEC);
	}

	/**
	 * A ChildTaskEvent of a WeatherLoadTask that starts loading.
	 */
	public Signal onNewTask = new Signal();
	public Signal onProviderChange = new Signal();

	private WeatherCache myCache;
	private final Map<String, WeatherLoadTask> myTasks = new HashMap<>();

	public synchronized WeatherCache getCache() {
		if (myCache == null) {
			myCache = new WeatherCache();
		}
		return myCache;
	}

	/**
	 * The provider the user chose for all locations, null when none; kept in the app's options.
	 */
	public String getProviderId(String requestId) {
		return getPreferences().getString("provider_" + requestId, null);
	}

	public void setProviderId(String requestId, String providerId) {
		if ("".equals(providerId)) providerId = null;
		if (Utils.equal(getProviderId(requestId), providerId)) return;
		getPreferences().edit().putString("provider_" + requestId, providerId).apply();
		TaskEvent e = new TaskEvent("change");
		onProviderChange.dispatch(e);
	}

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(RsSystemContext.getInstance().getContext());
	}

	/**
	 * True when the app names the provider to the server instead of leaving the choice to it.
	 */
	public boolean isClientDictatesProvider(String requestId) {
		return getProviderId(requestId) != null;
	}

	public String resolveProviderId(String requestId) {
		String id = getProviderId(requestId);
		if (id != null) return id;
		return resolveDefaultProviderId(requestId);
	}

	public String resolveDefaultProviderId(String requestId) {
		if ("nowcasting".equals(requestId)) return "foreca-nowcasting";
		return "foreca";
	}

	public String getUsaForecastProviderId() {
		return "nws";
	}

	/**
	 * The name of providerId, or of the provider used for requestId when providerId is null.
	 */
	public String getProviderName(String requestId, String providerId) {
		if (providerId == null) providerId = resolveProviderId(requestId);
		return getProviderName(providerId);
	}

	public WeatherLoadTask findWeatherTask(String locationId, String requestId, String providerId) {
		return myTasks.get(createTaskKey(locationId, requestId, providerId));
	}

	public boolean isLoading(String locationId, String requestId, String providerId) {
		return findWeatherTask(locationId, requestId, providerId) != null;
	}

	public void handleWeatherTaskLaunch(WeatherLoadTask task) {
		WeatherRequest r = task.getRequest();
		myTasks.put(createTaskKey(r.getLocationId(), r.getRequestId(), r.getProviderId()), task);
		onNewTask.dispatch(new ChildTaskEvent(task));
	}

	public void handleWeatherTaskFinish(TaskEvent e) {
		WeatherLoadTask task = (WeatherLoadTask) e.getTask();
		WeatherRequest r = task.getRequest();
		String key = createTaskKey(r.getLocationId(), r.getRequestId(), r.getProviderId());
		if (myTasks.get(key) == task) {
			myTasks.remove(key);
		}
	}

	private static String createTaskKey(String locationId, String requestId, String providerId) {
		return locationId + "/" + requestId + "/" + (providerId == null ? "" : providerId);
	}
}
