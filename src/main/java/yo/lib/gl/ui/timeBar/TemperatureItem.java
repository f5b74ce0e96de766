package yo.lib.gl.ui.timeBar;

/**
 * A temperature label of the time bar: its value and where it stands on the bar.
 */
public class TemperatureItem {
	public float temperature;
	public float x;

	public TemperatureItem(float temperature, float x) {
		this.temperature = temperature;
		this.x = x;
	}
}
