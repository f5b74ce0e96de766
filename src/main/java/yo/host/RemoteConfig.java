/*
 * getString reads the set values first, then the defaults, then falls back to "". getBoolean and
 * getLong parse that string. setValues and getString hold the instance lock, so a read sees either
 * the whole old set or the whole new one. onChange fires inside that lock, on the thread that
 * called setValues.
 */
package yo.host;

import java.util.HashMap;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * The values the app would take from a remote config service. There is no such service here:
 * the values are the local defaults below, which setValues() may replace (all at once, as a fetch
 * would). Values are kept as strings and read as the caller's type, like remote values are.
 */
public class RemoteConfig {
	public Signal<Event> onChange = new Signal<>();

	private final Map<String, String> myDefaults = new HashMap<>();
	private final Map<String, String> myValues = new HashMap<>();

	public RemoteConfig() {
		setDefault("support_gdpr", true);
		setDefault("post_splash_interstitial", true);
		setDefault("psi_minimal_launch_count", 3);
		setDefault("psi_load_timeout_sec", 5);
		setDefault("psi_display_timeout_sec", 3);
		setDefault("exit_ad_minimal_launch_count", 5);
		setDefault("five_star_trick", false);
		setDefault("fb_reader_show_menu_item", false);
		setDefault("fb_reader_menu_item_text", "");
		setDefault("fb_reader_menu_item_url", "");
		setDefault("overflow_notification_text", "");
		setDefault("overflow_notification_url", "");
		setDefault("show_landscape_menu_item", true);
		setDefault("foreca_radar_enabled", true);
		setDefault("foreca_radar_us_enabled", true);
		setDefault("foreca_radar_base_url", "");
		setDefault("network_id_new", "");
		setDefault("content_provider_id_new", "");
		setDefault("job_controller_update_interval_minutes", 15);
		setDefault("disable_job_controller_if_aggressive_background_download_allowed", false);
		setDefault("rain_notification_checks_weather", true);
		setDefault("photo_landscape_magic_parallax", true);
		setDefault("show_weather_error_feedback", true);
		setDefault("release_version_code", 0);
		setDefault("sale_discount", 0);
		setDefault("minimal_version_code", 0);
		setDefault("promoted_landscape_id", "");
		setDefault("foreground_location_download_disabled", false);
		setDefault("sync_enabled", false);
		setDefault("trial_enabled", false);
	}

	private void setDefault(String key, Object value) {
		// String.valueOf stores true as "true" and 3 as "3", the forms that getBoolean and getLong
		// read back.
		myDefaults.put(key, String.valueOf(value));
	}

	public synchronized void setValues(Map<String, String> values) {
		// Clearing first means a key missing from the new map falls back to its default instead of
		// keeping an older value.
		myValues.clear();
		myValues.putAll(values);
		onChange.dispatch(new Event(Event.CHANGE));
	}

	public synchronized String getString(String key) {
		String value = myValues.get(key);
		if (value == null) {
			value = myDefaults.get(key);
		}
		// An unknown key gives "" rather than null, so callers such as the promoted landscape
		// check can call isEmpty() safely.
		return value == null ? "" : value;
	}

	public boolean getBoolean(String key) {
		String value = getString(key);
		// Only "true" (in any case) or "1" count as true; "yes", "0" and "" are all false.
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	public long getLong(String key) {
		try {
			// Trimming accepts " 15 " as 15. Text that is not a number, "", or a value outside the
			// long range throws and yields 0.
			return Long.parseLong(getString(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Gives the raw string, not a typed object.
	 */
	public Object getValue(String key) {
		return getString(key);
	}
}
