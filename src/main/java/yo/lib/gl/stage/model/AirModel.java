package yo.lib.gl.stage.model;

import yo.lib.model.weather.model.MomentWeather;

/**
 * The air between the viewer and the landscape: its color under the current light and how much
 * of it lies over a thing at a distance (haze).
 */
public class AirModel {
	private static final int CLEAR_AIR_COLOR = 0xb4c8e0;
	private static final int OVERCAST_AIR_COLOR = 0xc8c8c8;
	public int airColor = CLEAR_AIR_COLOR;

	/**
	 * Distance in meters at which the haze covers 63% of the color.
	 */
	private float myVisibility = 20000;

	private final YoStageModel myModel;

	public AirModel(YoStageModel model) {
		myModel = model;
	}

	void update() {
		MomentWeather weather = myModel.getWeather();
		int baseColor = CLEAR_AIR_COLOR;
		myVisibility = 20000;
		if (weather != null && weather.sky != null) {
			if (weather.sky.isOvercast()) {
				baseColor = OVERCAST_AIR_COLOR;
				myVisibility = 8000;
			}
			if (weather.sky.precipitation.have()) {
				myVisibility = 3000;
			}
		}
		airColor = multiply(baseColor, myModel.light.getAmbientLightColor());
	}

	public float findHaze(float distance) {
		if (Float.isNaN(distance) || distance <= 0) return 0;
		return (float) (1 - Math.exp(-distance / myVisibility));
	}

	static int multiply(int a, int b) {
		int r = ((a >> 16) & 0xff) * ((b >> 16) & 0xff) / 255;
		int g = ((a >> 8) & 0xff) * ((b >> 8) & 0xff) / 255;
		int bl = (a & 0xff) * (b & 0xff) / 255;
		return (r << 16) | (g << 8) | bl;
	}
}
