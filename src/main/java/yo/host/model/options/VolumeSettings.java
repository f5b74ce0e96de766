/*
 * Stores the scene volume, 0.5 by default; setVolume clamps, so 1.4 is saved as 1 and -0.2 as 0.
 */
package yo.host.model.options;

/**
 * The scene's sound volume, 0..1.
 */
public class VolumeSettings {
	public static float getVolume() {
		return OptionsStorage.getFloat("volume", 0.5f);
	}

	public static void setVolume(float value) {
		OptionsStorage.setFloat("volume", Math.max(0f, Math.min(1f, value)));
	}
}
