package yo.lib.model.weather.model;

import rs.lib.AppException;

/**
 * What the live weather originally was when MomentWeather shows a substitute (for example the
 * forecast instead of expired current weather).
 */
public class MomentWeatherOriginal {
	public String source;
	public AppException error;
	public boolean have;
	public boolean expired;
	public long updateTime;

	public void clear() {
		source = null;
		error = null;
		have = false;
		expired = false;
		updateTime = 0;
	}
}
