/*
 * Holds the app's three data repositories in one lazily created shared instance; callers reach
 * each through geti() and its getter, and always get the same repository objects, since the fields
 * are final.
 */
package yo.lib.model.repository;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.database.LocationRepository;

/**
 * The app's stored data, one repository per kind.
 */
public class YoRepository {
	private static YoRepository ourInstance;

	/**
	 * Synchronized so that two threads calling first at the same moment still create only one
	 * instance.
	 */
	public static synchronized YoRepository geti() {
		if (ourInstance == null) {
			ourInstance = new YoRepository();
		}
		return ourInstance;
	}

	private final AppdataRepository myAppdataRepository = new AppdataRepository();
	private final LocationRepository myLocationRepository = new LocationRepository();
	private final LandscapeShowcaseRepository myShowcaseRepository = new LandscapeShowcaseRepository();

	public AppdataRepository getAppDataRepository() {
		return myAppdataRepository;
	}

	public LocationRepository getLocationRepository() {
		return myLocationRepository;
	}

	public LandscapeShowcaseRepository getShowcaseRepository() {
		return myShowcaseRepository;
	}
}
