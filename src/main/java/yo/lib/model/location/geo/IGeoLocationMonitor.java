package yo.lib.model.location.geo;

import java.util.ArrayList;

import rs.lib.event.Signal;

/**
 * Watches the device position for the LocationManager and reports the last geo location.
 */
public interface IGeoLocationMonitor {
	void dispose();

	/**
	 * Dispatched when the last geo location (GeoLocationInfo) changes.
	 */
	Signal getLastGeoLocationChangeSignal();

	/**
	 * Ids of the locations visited lately, the newest last.
	 */
	ArrayList<String> getVisitedLocationIds();

	void requestWatching();

	void releaseWatching();
}
