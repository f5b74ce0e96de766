package yo.host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

/**
 * The host's settings as the remote config gives them (local defaults here), with the rules
 * built on them: release checks, the promoted landscape, background download.
 */
public class HostSettings {
	public Signal<Event> onChange = new Signal<>();

	private final Context myContext;
	private final RemoteConfig myConfig;
	private final LocationSettings myLocationSettings = new LocationSettings();
	private final EventListener<Event> myConfigListener = e -> onChange.dispatch(new Event(Event.CHANGE));

	public class LocationSettings {
		/**
		 * The device may be located: the user gave the location permission.
		 */
		public boolean isGeoLocationEnabled() {
			return Permissions.isLocationGranted(myContext);
		}
	}

	public HostSettings(Context context, RemoteConfig config) {
		myContext = context;
		myConfig = config;
		myConfig.onChange.add(myConfigListener);
	}

	public RemoteConfig getRemoteConfig() {
		return myConfig;
	}

	public LocationSettings getLocationSettings() {
		return myLocationSettings;
	}

	public boolean getBoolean(String key) {
		return myConfig.getBoolean(key);
	}

	public long getLong(String key) {
		return myConfig.getLong(key);
	}

	public String getString(String key) {
		return myConfig.getString(key);
	}

	public Object getValue(String key) {
		return myConfig.getValue(key);
	}

	public boolean isFeatureEnabled(String name) {
		return myConfig.getBoolean(name);
	}

	/**
	 * The sale discount in percent, 0 when there is no sale.
	 */
	public long getSaleDiscount() {
		return myConfig.getLong("sale_discount");
	}

	public boolean isNewReleaseAvailable() {
		return myConfig.getLong("release_version_code") > getVersionCode();
	}

	/**
	 * This version is older than the lowest one the service still supports: the user has to
	 * update before going on.
	 */
	public boolean needsPermissionPrompt() {
		return myConfig.getLong("minimal_version_code") > getVersionCode();
	}

	/**
	 * The landscape the more button promotes, null for none.
	 */
	public String getLandscapeId() {
		String id = myConfig.getString("promoted_landscape_id");
		return id.isEmpty() ? null : id;
	}

	public boolean isEnabled() {
		return getLandscapeId() != null;
	}

	/**
	 * Location info downloads in the foreground are switched off.
	 */
	public boolean isDisabled() {
		return myConfig.getBoolean("foreground_location_download_disabled");
	}

	public boolean isForegroundDownloaderActive() {
		return !isDisabled();
	}

	/**
	 * Before Android 8 the system does not limit background work, the app may download whenever
	 * it needs.
	 */
	public boolean isAggressiveBackgroundDownloadAllowed() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
	}

	public boolean isSyncEnabled() {
		return myConfig.getBoolean("sync_enabled");
	}

	public boolean isTrialEnabled() {
		return myConfig.getBoolean("trial_enabled");
	}

	private long getVersionCode() {
		try {
			PackageInfo info = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
