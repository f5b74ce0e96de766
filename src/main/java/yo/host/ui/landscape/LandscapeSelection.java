package yo.host.ui.landscape;

import yo.lib.model.location.LocationInfo;

/**
 * The landscape chosen for the location the organizer was opened for.
 */
public class LandscapeSelection {
	public LocationInfo locationInfo;
	public String landscapeId;
	public String landscapeCode;
	public boolean enabled = true;

	/**
	 * The landscape id in force: the chosen one, else the one of the location.
	 */
	public String getId() {
		if (landscapeId != null) {
			return landscapeId;
		}
		return locationInfo == null ? null : locationInfo.resolveLandscapeId();
	}
}
