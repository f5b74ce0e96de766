package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * What changed in a Location since the last apply().
 */
public class LocationDelta {
	public boolean all;
	public boolean home;
	public boolean info;
	public boolean switched;
	public boolean transientLocation;
	public LocationWeatherDelta weather;
}
