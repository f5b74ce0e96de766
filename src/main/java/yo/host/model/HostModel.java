package yo.host.model;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;

import yo.host.billing.BillingController;
import yo.host.geo.GeoLocationMonitor;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.model.options.DebugOptions;
import yo.host.model.options.OptionsStorage;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.widget.WidgetController;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.landscape.LandscapeRepository;
import yo.lib.model.repository.YoRepository;

/**
 * The host's model: the licence, the options, the storage and (as their classes join) the
 * location manager and the landscape repositories.
 */
public class HostModel {
	public enum Edition {
		FREE,
		UNLIMITED
	}

	/**
	 * The stores of Store.StoreType under the names the screens compare with.
	 */
	public static final class Store {
		public static final yo.host.model.Store.StoreType GOOGLE = yo.host.model.Store.StoreType.GOOGLE;
		public static final yo.host.model.Store.StoreType AMAZON = yo.host.model.Store.StoreType.AMAZON;
		public static final yo.host.model.Store.StoreType HUAWEI = yo.host.model.Store.StoreType.HUAWEI;
		public static final yo.host.model.Store.StoreType BETA = yo.host.model.Store.StoreType.BETA;
	}

	public static Edition edition = Edition.FREE;
	public static boolean noAds = false;
	public static boolean rateDisabled = false;

	private static final String RATE_URL = "market://details?id=";

	private static HostModel ourInstance;

	private final Context myContext;
	private final LicenseManager myLicenseManager;
	private final DebugOptions myDebugOptions = new DebugOptions();
	private final ExitAdSettings myExitAdSettings = new ExitAdSettings();
	private final LiveLocationSettings myLiveLocationSettings = new LiveLocationSettings();
	private final Preferences myPreferences = new Preferences();
	private final Storage myStorage = new Storage();
	private final ViewItemSink myViewItemSink = new ViewItemSink();
	private final LocationManager myLocationManager;
	private LandscapeStorage myLandscapeStorage;
	private final WidgetController myWidgetController = new WidgetController();
	private final WeatherIconPicker myWeatherIconPicker = new WeatherIconPicker();
	private final WeatherIconPicker myStickerPicker = new WeatherIconPicker();

	public class ExitAdSettings {
		/**
		 * The exit ad is for the free edition only.
		 */
		public boolean isEnabled() {
			return !noAds && myLicenseManager.isFree();
		}
	}

	public class LiveLocationSettings {
		/**
		 * Home follows the device's location.
		 */
		public boolean isEnabled() {
			return myLocationManager.isGeoLocationEnabled();
		}
	}

	public class Preferences {
		/**
		 * The preferences were read, the flags they hold can be trusted.
		 */
		public boolean isEnabled() {
			return OptionsStorage.isReady();
		}
	}

	public class Storage {
		/**
		 * A folder of the app's landscape storage, made when missing.
		 */
		public DocumentFile getDirectory(String name) {
			File dir = new File(new File(myContext.getFilesDir(), "landscapes"), name);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return DocumentFile.fromFile(dir);
		}
	}

	private static boolean ourIsLandscapeCollectionComplete;
	private final LandscapeRepository myLandscapeRepository = new LandscapeRepository();

	public HostModel(Context context, BillingController billing) {
		myContext = context;
		myLicenseManager = new LicenseManager(billing);
		myLocationManager = new LocationManager();
		myLocationManager.setGeoLocationMonitor(new GeoLocationMonitor(myLocationManager, context));
		ourInstance = this;
	}

	/**
	 * Starts the parts that run for the life of the process.
	 */
	public void start() {
		// the stored locations and landscapes are in before anything reads them
		YoRepository.geti().getLocationRepository().observeInfoCollection();
		YoRepository.geti().getLocationRepository().readFromDatabase();
		readLocations();
		myLocationManager.onChange.add(e -> writeLocations());
		myLandscapeRepository.readFromDatabase();
		// the collection lives as long as the process, past a restart of the application
		if (!ourIsLandscapeCollectionComplete) {
			ourIsLandscapeCollectionComplete = true;
			LandscapeInfoCollection.geti().initComplete();
		}
		myLandscapeRepository.observeInfoCollection();
		myLocationManager.start();
	}

	/**
	 * The recents and favourites, home, the selected location and the geo/IP info, as the location
	 * manager last wrote them; their infos are read from the database first.
	 */
	private void readLocations() {
		try {
			String recents = OptionsStorage.getString("recentLocations", null);
			if (recents != null) {
				myLocationManager.readRecentLocationsJson(new JSONObject(recents));
			}
			String favorites = OptionsStorage.getString("favoriteLocations", null);
			if (favorites != null) {
				myLocationManager.readFavoriteLocationsJson(new JSONObject(favorites));
			}
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}

	private void writeLocations() {
		JSONObject recents = new JSONObject();
		myLocationManager.writeRecentLocationsJson(recents);
		JSONObject favorites = new JSONObject();
		myLocationManager.writeFavoriteLocationsJson(favorites);
		OptionsStorage.get().edit().putString("recentLocations", recents.toString()).putString("favoriteLocations", favorites.toString()).apply();
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}

	/**
	 * The landscape the user chose for the location, null when none was chosen.
	 */
	public String getLandscapeId(String locationId) {
		LocationInfo info = findInfo(locationId);
		return info == null ? null : info.getLandscapeId();
	}

	/**
	 * The landscape to show for the location: the chosen one, else the one of its city or the
	 * server's, else the default one; null while the location is not known.
	 */
	public String findLandscapeId(String locationId) {
		LocationInfo info = findInfo(locationId);
		if (info == null) {
			return null;
		}
		String id = info.resolveLandscapeId();
		return id == null ? LandscapeRepository.DEFAULT_LANDSCAPE_ID : id;
	}

	/**
	 * A landscape id as stored in the settings: a "#..." code stands for the landscape of the
	 * selected location.
	 */
	public String resolveLandscapeId(String landscapeId) {
		if (landscapeId == null || landscapeId.startsWith("#")) {
			return findLandscapeId(myLocationManager.getSelectedId());
		}
		return landscapeId;
	}

	private LocationInfo findInfo(String locationId) {
		if (locationId == null) {
			return null;
		}
		String resolvedId = myLocationManager.resolveId(locationId);
		return resolvedId == null ? null : LocationInfoCollection.geti().get(resolvedId);
	}

	public static boolean isReady() {
		return ourInstance != null;
	}

	public static boolean isFree() {
		return edition == Edition.FREE && (ourInstance == null || ourInstance.myLicenseManager.isFree());
	}

	public static boolean isBillingSupported() {
		return edition == Edition.FREE && StoreInfo.store == yo.host.model.Store.StoreType.GOOGLE;
	}

	/**
	 * Consent for personalised ads is asked in the free edition, where ads are.
	 */
	public static boolean isGdprEnabled() {
		return edition == Edition.FREE && !noAds;
	}

	/**
	 * The beta distribution's app id; none in this build.
	 */
	public static String getHockeyAppId() {
		return null;
	}

	public static String getRateUrl() {
		String packageName = ourInstance != null ? ourInstance.myContext.getPackageName() : "yo.app";
		return RATE_URL + packageName;
	}

	public LicenseManager getLicenseManager() {
		return myLicenseManager;
	}

	public LicenseManager getLicense() {
		return myLicenseManager;
	}

	public DebugOptions getDebugOptions() {
		return myDebugOptions;
	}

	public ExitAdSettings getExitAdSettings() {
		return myExitAdSettings;
	}

	public LiveLocationSettings getLiveLocationSettings() {
		return myLiveLocationSettings;
	}

	public Preferences getPreferences() {
		return myPreferences;
	}

	public Storage getStorage() {
		return myStorage;
	}

	public LandscapeStorage getLandscapeStorage() {
		if (myLandscapeStorage == null) {
			myLandscapeStorage = new LandscapeStorage(myContext);
		}
		return myLandscapeStorage;
	}

	public ViewItemSink getViewItemSink() {
		return myViewItemSink;
	}

	public WidgetController getWidgetController() {
		return myWidgetController;
	}

	public WeatherIconPicker getWeatherIconPicker() {
		return myWeatherIconPicker;
	}

	/**
	 * The picker of the colour weather pictures notifications show.
	 */
	public WeatherIconPicker getStickerPicker() {
		return myStickerPicker;
	}
}
