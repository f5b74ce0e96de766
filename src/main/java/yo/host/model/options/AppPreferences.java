/*
 * Wraps OptionsStorage under fixed keys. Most methods are plain getters and setters of flags and
 * times. The entry classes derive their keys by adding a suffix to a base key. Several methods are
 * aliases that read the same key, so they always agree. onStart writes the first-launch values
 * only when they are absent, and getCid makes its value on first read.
 */
package yo.host.model.options;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * The application's own preferences: launch counts, screen and scene switches, rate and radar
 * promotion state, guide state. Kept in OptionsStorage.
 */
public class AppPreferences {
	public static final long NEW_LANDSCAPES_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

	/**
	 * The background location prompt (BackgroundLocationGuide): when it was last shown.
	 */
	public static final GuideEntry location = new GuideEntry("background_location_guide");

	/**
	 * The move of the landscapes to the shared storage (MigrationGuide).
	 */
	public static final GuideEntry storage = new GuideEntry("storage_migration_guide");

	/**
	 * The time the wallpaper last asked for the location permission, under
	 * "wallpaper_location_permission_last_request_time".
	 */
	public static final PermissionEntry wallpaperLocationPermission = new PermissionEntry("wallpaper_location_permission");

	/**
	 * Adds an enabled flag and a stored result to the time entry, under the base key plus
	 * "_enabled" and "_result". For example, storage keeps its flag as
	 * "storage_migration_guide_enabled".
	 */
	public static class GuideEntry extends OptionsStorage.TimeEntry {
		private final String myKey;

		public GuideEntry(String key) {
			super(key);
			myKey = key;
		}

		/**
		 * Defaults to true, so a guide stays enabled until setEnabled(false) is stored.
		 */
		public boolean isEnabled() {
			return OptionsStorage.getBoolean(myKey + "_enabled", true);
		}

		public void setEnabled(boolean value) {
			OptionsStorage.setBoolean(myKey + "_enabled", value);
		}

		public void setResult(Object result) {
			// Stores the result's toString text, so getResult returns a string, not the object
			// given. A null result is passed on as null.
			OptionsStorage.setString(myKey + "_result", result == null ? null : result.toString());
		}

		public String getResult() {
			return OptionsStorage.getString(myKey + "_result", null);
		}
	}

	/**
	 * Keeps only the time of the last request, under the key plus "_last_request_time". 0 means
	 * the permission was never asked for.
	 */
	public static class PermissionEntry {
		private final String myKey;

		public PermissionEntry(String key) {
			myKey = key;
		}

		public long getLastRequestTime() {
			return OptionsStorage.getLong(myKey + "_last_request_time", 0);
		}

		public void setLastRequestTime(long value) {
			OptionsStorage.setLong(myKey + "_last_request_time", value);
		}
	}

	/**
	 * Called by HostApp once the storage is open: keeps the first launch time and the version
	 * the app was installed with.
	 */
	public static void onStart(Context context) {
		// contains checks that the key exists, not its value. A stored first-launch time is
		// therefore never replaced on later starts.
		if (!OptionsStorage.get().contains("base_time")) {
			OptionsStorage.setLong("base_time", System.currentTimeMillis());
		}
		// Written by the first start that finds the key missing; later upgrades leave it as it is.
		if (!OptionsStorage.get().contains("install_version_code")) {
			OptionsStorage.setLong("install_version_code", readVersionCode(context));
		}
	}

	static long readVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The int versionCode widens to long. If the package cannot be found, the result is 0.
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static boolean isReady() {
		return OptionsStorage.isReady();
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return OptionsStorage.getBoolean(key, defaultValue);
	}

	public static void setBoolean(String key, boolean value) {
		OptionsStorage.setBoolean(key, value);
	}

	public static long getLong(String key, long defaultValue) {
		return OptionsStorage.getLong(key, defaultValue);
	}

	public static void setLong(String key, long value) {
		OptionsStorage.setLong(key, value);
	}

	/**
	 * Writes the same key as setLong.
	 */
	public static void putLong(String key, long value) {
		OptionsStorage.setLong(key, value);
	}

	/**
	 * The client id, made once per installation.
	 */
	public static String getCid() {
		// Generated on the first read and stored, so later calls return the same id.
		String cid = OptionsStorage.getString("cid", null);
		if (cid == null) {
			cid = UUID.randomUUID().toString();
			OptionsStorage.setString("cid", cid);
		}
		return cid;
	}

	public static long getBaseTime() {
		return OptionsStorage.getLong("base_time", 0);
	}

	public static long getInstallVersionCode() {
		return OptionsStorage.getLong("install_version_code", 0);
	}

	public static long getLaunchCount() {
		return OptionsStorage.getLong("launch_count", 0);
	}

	public static void setLaunchCount(long value) {
		OptionsStorage.setLong("launch_count", value);
	}

	public static void setLastActiveTime(long value) {
		OptionsStorage.setLong("last_active_time", value);
	}

	public static long getLastActiveTime() {
		return OptionsStorage.getLong("last_active_time", 0);
	}

	public static boolean isFullScreen() {
		return OptionsStorage.getBoolean("full_screen", false);
	}

	public static void setFullScreen(boolean value) {
		OptionsStorage.setBoolean("full_screen", value);
	}

	/**
	 * Immersive mode and a hidden status bar both follow "full_screen", so they always change
	 * together.
	 */
	public static boolean isImmersiveMode() {
		return isFullScreen();
	}

	public static boolean isStatusBarVisible() {
		return !isFullScreen();
	}

	public static boolean isParallaxEffect() {
		return OptionsStorage.getBoolean("parallax_effect", true);
	}

	public static void setParallaxEffect(boolean value) {
		OptionsStorage.setBoolean("parallax_effect", value);
	}

	/**
	 * Reads the same key as isParallaxEffect.
	 */
	public static boolean isParallaxEnabled() {
		return isParallaxEffect();
	}

	public static boolean isAnimatePhotoLandscapes() {
		return OptionsStorage.getBoolean("animate_photo_landscapes", true);
	}

	public static void setAnimatePhotoLandscapes(boolean value) {
		OptionsStorage.setBoolean("animate_photo_landscapes", value);
	}

	/**
	 * Reads the same key as isAnimatePhotoLandscapes.
	 */
	public static boolean isPhotoLandscapeAnimationEnabled() {
		return isAnimatePhotoLandscapes();
	}

	public static boolean isFunEnabled() {
		return OptionsStorage.getBoolean("fun", true);
	}

	public static boolean isHintEnabled() {
		return OptionsStorage.getBoolean("hints", true);
	}

	public static boolean isGuideSuppressed() {
		return OptionsStorage.getBoolean("guide_suppressed", false);
	}

	public static boolean isOffline() {
		return OptionsStorage.getBoolean("offline", false);
	}

	public static boolean isWidgetsEnabled() {
		return OptionsStorage.getBoolean("overlay_widgets", true);
	}

	/**
	 * The licence's trial state as LicenseManager last wrote it.
	 */
	public static boolean isTrial() {
		// False until LicenseManager stores it, which it does only while the storage is ready.
		return OptionsStorage.getBoolean("trial", false);
	}

	public static boolean isInfoFlowEnabled() {
		return OptionsStorage.getBoolean("info_flow", true);
	}

	public static void onPanelOpened() {
		// The first open sets "panel_opened", which nothing here clears. Every open also adds one
		// to the open count.
		OptionsStorage.setBoolean("panel_opened", true);
		OptionsStorage.setLong("panel_open_count", OptionsStorage.getLong("panel_open_count", 0) + 1);
	}

	public static void onPanelClosed() {
		// Closes are counted apart from opens, so the two counts can be compared.
		OptionsStorage.setLong("panel_close_count", OptionsStorage.getLong("panel_close_count", 0) + 1);
	}

	public static boolean isExitAdAllowed() {
		return OptionsStorage.getBoolean("exit_ad_allowed", true);
	}

	public static boolean isRated() {
		return OptionsStorage.getBoolean("rated", false);
	}

	public static void onRateClick() {
		// Set when the rate button is clicked; nothing here checks that a rating was actually
		// given.
		OptionsStorage.setBoolean("rated", true);
	}

	public static void markLandscapeSelected() {
		OptionsStorage.setBoolean("landscape_selected", true);
	}

	public static void markPhotoLandscapeMade() {
		OptionsStorage.setBoolean("photo_landscape_made", true);
	}

	public static int getRadarDaysLeft() {
		// Starts at 3 while no value is stored.
		return OptionsStorage.getInt("radar_days_left", 3);
	}

	public static void setRadarDaysLeft(int value) {
		OptionsStorage.setInt("radar_days_left", value);
	}

	public static long getRadarLastShownTime() {
		return OptionsStorage.getLong("radar_last_shown_time", 0);
	}

	public static void setRadarLastShownTime(long value) {
		OptionsStorage.setLong("radar_last_shown_time", value);
	}
}
