package rs.lib.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class DecimalFormatter {

	/**
	 * At most precision decimals, trailing zeros dropped: format(2.50, 2) is "2.5".
	 */
	public static String format(float value, int precision) {
		StringBuilder pattern = new StringBuilder("0");
		if (precision > 0) {
			pattern.append('.');
			for (int i = 0; i < precision; i++) {
				pattern.append('#');
			}
		}
		DecimalFormat f = new DecimalFormat(pattern.toString());
		f.setRoundingMode(RoundingMode.HALF_UP);
		if (Float.isNaN(value) || Float.isInfinite(value)) return f.format(value);
		// Through the float's shortest decimal, so 2.675f rounds as 2.675, not as 2.67499995.
		return f.format(new BigDecimal(Float.toString(value)));
	}

	/**
	 * Linear map of value from [inStart, inEnd] onto [outStart, outEnd], held inside the output
	 * span (a wind sock's frame rate, a fade speed never go past their ends).
	 */
	public static float map(float value, float inStart, float inEnd, float outStart, float outEnd) {
		float v = mapRange(value, inStart, inEnd, outStart, outEnd);
		return Math.max(Math.min(outStart, outEnd), Math.min(Math.max(outStart, outEnd), v));
	}

	/**
	 * Linear map of value from [inStart, inEnd] onto [outStart, outEnd]; values outside the input
	 * span map outside the output span.
	 */
	public static float mapRange(float value, float inStart, float inEnd, float outStart, float outEnd) {
		if (inEnd == inStart) return outStart;
		return outStart + (value - inStart) * (outEnd - outStart) / (inEnd - inStart);
	}
}
