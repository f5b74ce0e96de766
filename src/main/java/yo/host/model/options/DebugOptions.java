/*
 * Reads and writes developer switches through OptionsStorage, each under its own preferences key:
 * booleans that are false, an int that is 0 and a string that is null until they are written.
 * Every call goes straight to OptionsStorage, so OptionsStorage.init must have run first or the
 * call throws IllegalStateException. Writes take effect for reads at once, because the store's
 * apply() updates memory before it saves to disk.
 */
package yo.host.model.options;

/**
 * Developer switches of the debug settings screen.
 */
public class DebugOptions {

	/**
	 * One more switch grouped under its own class, kept in the same preferences as the others
	 * under its own key.
	 */
	public static class ParallaxPanelOptions {
		public static boolean isEnabled() {
			return OptionsStorage.getBoolean("debug_parallax_panel", false);
		}

		public static void setEnabled(boolean value) {
			OptionsStorage.setBoolean("debug_parallax_panel", value);
		}
	}

	public static boolean isDebugEnabled() {
		return OptionsStorage.getBoolean("debug_enabled", false);
	}

	public static void setDebugEnabled(boolean value) {
		OptionsStorage.setBoolean("debug_enabled", value);
	}

	public static boolean isBeta() {
		return OptionsStorage.getBoolean("debug_beta", false);
	}

	public static boolean isDebugPanelEnabled() {
		return OptionsStorage.getBoolean("debug_panel", false);
	}

	public static void setDebugPanelEnabled(boolean value) {
		OptionsStorage.setBoolean("debug_panel", value);
	}

	public static boolean isDebugVisibilityEnabled() {
		return OptionsStorage.getBoolean("debug_visibility", false);
	}

	public static void setDebugVisibilityEnabled(boolean value) {
		OptionsStorage.setBoolean("debug_visibility", value);
	}

	public static boolean isDoNotLockLandscapes() {
		return OptionsStorage.getBoolean("do_not_lock_landscapes", false);
	}

	public static void setDoNotLockLandscapes(boolean value) {
		OptionsStorage.setBoolean("do_not_lock_landscapes", value);
	}

	public static boolean isFpsCounterEnabled() {
		return OptionsStorage.getBoolean("fps_counter", false);
	}

	public static void setFpsCounterEnabled(boolean value) {
		OptionsStorage.setBoolean("fps_counter", value);
	}

	/**
	 * Stays 0 until a value is stored; any int is accepted as it is.
	 */
	public static int getMinimalHours() {
		return OptionsStorage.getInt("debug_minimal_hours", 0);
	}

	public static void setMinimalHours(int value) {
		OptionsStorage.setInt("debug_minimal_hours", value);
	}

	/**
	 * The server the debug menu points the app at, null for the default one.
	 */
	public static String getServerUrl() {
		return OptionsStorage.getString("debug_server_url", null);
	}

	/**
	 * Passing null removes the key from SharedPreferences, so getServerUrl returns null again
	 * afterwards.
	 */
	public static void setServerUrl(String value) {
		OptionsStorage.setString("debug_server_url", value);
	}

	public static boolean isOptionsDisabled() {
		return OptionsStorage.getBoolean("debug_options_disabled", false);
	}

	/**
	 * Premium content is opened by the licence alone, never by a debug switch.
	 */
	public boolean isPremiumUnlocked() {
		return false;
	}
}
