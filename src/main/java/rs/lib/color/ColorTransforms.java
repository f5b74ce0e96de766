package rs.lib.color;

/**
 * A colour transform is 8 floats: RGBA multipliers (0-3) and RGBA offsets (4-7), applied as
 * c' = c * multiplier + offset, channels in 0..1.
 */
public class ColorTransforms {

	public static float[] create() {
		return new float[] { 1, 1, 1, 1, 0, 0, 0, 0 };
	}

	public static void copy(float[] src, float[] dst) {
		System.arraycopy(src, 0, dst, 0, 8);
	}

	/**
	 * The result applies first, then second; out may be either input.
	 */
	public static float[] combine(float[] first, float[] second, float[] out) {
		if (out == null) out = create();
		for (int i = 0; i < 4; i++) {
			float m1 = first[i], o1 = first[i + 4];
			float m2 = second[i], o2 = second[i + 4];
			out[i] = m1 * m2;
			out[i + 4] = o1 * m2 + o2;
		}
		return out;
	}

	public static void multiply(float[] first, float[] second, float[] out) {
		combine(first, second, out);
	}

	/**
	 * Appends second to target in place.
	 */
	public static void concat(float[] target, float[] second) {
		combine(target, second, target);
	}

	/**
	 * Multiplies by the colour: 0xFFFFFF leaves colours as they are, 0 makes them black.
	 */
	public static void setColor(float[] ct, int color) {
		ct[0] = ((color >> 16) & 0xFF) / 255f;
		ct[1] = ((color >> 8) & 0xFF) / 255f;
		ct[2] = (color & 0xFF) / 255f;
		ct[3] = 1;
		ct[4] = 0;
		ct[5] = 0;
		ct[6] = 0;
		ct[7] = 0;
	}

	/**
	 * Light changes the RGB multipliers only, leaving alpha and offsets.
	 */
	public static void setLight(float[] ct, int light) {
		ct[0] = ((light >> 16) & 0xFF) / 255f;
		ct[1] = ((light >> 8) & 0xFF) / 255f;
		ct[2] = (light & 0xFF) / 255f;
	}

	/**
	 * Blends towards the colour by amount (0 - no change, 1 - solid colour).
	 */
	public static void tint(float[] ct, int color, float amount) {
		float k = 1 - amount;
		ct[0] = k;
		ct[1] = k;
		ct[2] = k;
		ct[3] = 1;
		ct[4] = ((color >> 16) & 0xFF) / 255f * amount;
		ct[5] = ((color >> 8) & 0xFF) / 255f * amount;
		ct[6] = (color & 0xFF) / 255f * amount;
		ct[7] = 0;
	}
}
