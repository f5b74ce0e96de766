package yo.host.model.options;

/**
 * The window brightness the main screen applies: -1 keeps the system's own.
 */
public class BrightnessOptions {
	public static float get() {
		return OptionsStorage.getFloat("brightness", -1f);
	}

	public static void set(float value) {
		OptionsStorage.setFloat("brightness", value);
	}
}
