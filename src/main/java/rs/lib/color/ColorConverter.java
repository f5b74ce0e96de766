/*
 * Converts between packed 0xRRGGBB ints and Hsl. rgbToHsl ignores the alpha byte, and hslToRgb
 * returns it as zero. hslToRgb builds each channel with hueToRgb, using the hue shifted by +1/3
 * for red and -1/3 for blue.
 */
package rs.lib.color;

public class ColorConverter {

	public static void rgbToHsl(int color, Hsl out) {
		float r = ((color >> 16) & 0xFF) / 255f;
		float g = ((color >> 8) & 0xFF) / 255f;
		float b = (color & 0xFF) / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float l = (max + min) / 2;
		float h = 0;
		float s = 0;
		// Greys (max == min) keep hue and saturation at 0.
		if (max != min) {
			float d = max - min;
			s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
			// Hue is first in sixths of the circle, then scaled by 60; e.g. pure blue gives (0 -
			// 0) / 1 + 4 = 4, so 240 degrees.
			if (max == r) h = (g - b) / d + (g < b ? 6 : 0);
			else if (max == g) h = (b - r) / d + 2;
			else h = (r - g) / d + 4;
			h *= 60;
		}
		out.hue = h;
		out.saturation = s;
		out.lightness = l;
	}

	public static int hslToRgb(Hsl hsl) {
		float h = hsl.hue / 360f;
		float s = hsl.saturation;
		float l = hsl.lightness;
		float r, g, b;
		if (s == 0) {
			r = g = b = l;
		} else {
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			r = hueToRgb(p, q, h + 1 / 3f);
			g = hueToRgb(p, q, h);
			b = hueToRgb(p, q, h - 1 / 3f);
		}
		return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
	}

	private static float hueToRgb(float p, float q, float t) {
		// Wraps t back into 0..1 after the ±1/3 shift.
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1 / 6f) return p + (q - p) * 6 * t;
		if (t < 1 / 2f) return q;
		if (t < 2 / 3f) return p + (q - p) * (2 / 3f - t) * 6;
		return p;
	}
}
