package yo.lib.model.location.weather;

/**
 * What changed in a LocationWeather since the last apply().
 */
public class LocationWeatherDelta {
	public boolean all;
	public boolean current;
	public boolean forecast;
}
