package yo.lib.model.location.weather;

/**
 * The lowest and the highest forecast temperature of a time range, each with its time.
 */
public class TemperaturePointRange {
	public TemperaturePoint min = new TemperaturePoint();
	public TemperaturePoint max = new TemperaturePoint();

	/**
	 * Moves both times from GMT to the local time of the time zone (hours).
	 */
	public void toLocalTime(float timeZone) {
		long offset = Math.round(timeZone * 3600 * 1000);
		min.time += offset;
		max.time += offset;
	}

	public static class TemperaturePoint {
		public long time;
		public float value = Float.NaN;
	}
}
