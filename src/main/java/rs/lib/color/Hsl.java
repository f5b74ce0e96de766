package rs.lib.color;

/**
 * Hue in degrees 0..360, saturation and lightness in 0..1.
 */
public class Hsl {
	public float hue;
	public float saturation;
	public float lightness;

	public float getLightness() {
		return lightness;
	}

	public void setLightness(float value) {
		lightness = value;
	}
}
