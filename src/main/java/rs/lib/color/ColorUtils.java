/*
 * Works on packed 0xRRGGBB colours channel by channel, and alpha bits are dropped from every
 * result.
 */
package rs.lib.color;

public class ColorUtils {

	/**
	 * Perceived brightness in 0..1.
	 */
	public static float luminance(int color) {
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		// Weighted sum of 0..255 channels; e.g. pure green 0x00FF00 gives 0.587.
		return (0.299f * r + 0.587f * g + 0.114f * b) / 255f;
	}

	public static int mix(int c1, int c2) {
		return mix(c1, c2, 0.5f);
	}

	/**
	 * ratio 0 gives c1, 1 gives c2.
	 */
	public static int mix(int c1, int c2, float ratio) {
		int r = Math.round(((c1 >> 16) & 0xFF) * (1 - ratio) + ((c2 >> 16) & 0xFF) * ratio);
		int g = Math.round(((c1 >> 8) & 0xFF) * (1 - ratio) + ((c2 >> 8) & 0xFF) * ratio);
		int b = Math.round((c1 & 0xFF) * (1 - ratio) + (c2 & 0xFF) * ratio);
		return (r << 16) | (g << 8) | b;
	}

	public static int applyBrightness(int color, float brightness) {
		// Clamping keeps each channel in its own byte when brightness exceeds 1; e.g. 200 * 1.5 =
		// 300 becomes 255.
		int r = clamp(Math.round(((color >> 16) & 0xFF) * brightness));
		int g = clamp(Math.round(((color >> 8) & 0xFF) * brightness));
		int b = clamp(Math.round((color & 0xFF) * brightness));
		return (r << 16) | (g << 8) | b;
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
