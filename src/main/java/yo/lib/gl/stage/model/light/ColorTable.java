/*
 * Maps an elevation to a color or a number by linear interpolation between sorted keys. Each
 * instance holds either the color array or the value array, matching the constructor that built
 * it, and only the getter for that array works.
 */
package yo.lib.gl.stage.model.light;

/**
 * Piecewise linear table over the sun (or moon) elevation in degrees, for colors or numbers.
 */
class ColorTable {
	private final float[] myKeys;
	private final int[] myColors;
	private final float[] myValues;

	ColorTable(float[] keys, int[] colors) {
		myKeys = keys;
		myColors = colors;
		myValues = null;
	}

	ColorTable(float[] keys, float[] values) {
		myKeys = keys;
		myColors = null;
		myValues = values;
	}

	/**
	 * Returns segment i, between keys i and i+1, and stops at the last segment, so x above the
	 * last key still lands there; for keys -12,-6,-3,0,4,10 and x 2 it returns 3.
	 */
	private int findSegment(float x) {
		int i = 0;
		while (i < myKeys.length - 2 && x > myKeys[i + 1]) i++;
		return i;
	}

	/**
	 * The clamp to 0..1 makes x outside the keys give the end color or value; x 2 in segment 0..4
	 * gives 0.5.
	 */
	private float findRatio(int i, float x) {
		float ratio = (x - myKeys[i]) / (myKeys[i + 1] - myKeys[i]);
		return Math.max(0, Math.min(1, ratio));
	}

	int getColor(float x) {
		if (Float.isNaN(x)) x = myKeys[myKeys.length - 1];
		int i = findSegment(x);
		float p = findRatio(i, x);
		int a = myColors[i];
		int b = myColors[i + 1];
		int r = Math.round(((a >> 16) & 0xff) + p * (((b >> 16) & 0xff) - ((a >> 16) & 0xff)));
		int g = Math.round(((a >> 8) & 0xff) + p * (((b >> 8) & 0xff) - ((a >> 8) & 0xff)));
		int bl = Math.round((a & 0xff) + p * ((b & 0xff) - (a & 0xff)));
		return (r << 16) | (g << 8) | bl;
	}

	float getValue(float x) {
		if (Float.isNaN(x)) x = myKeys[myKeys.length - 1];
		int i = findSegment(x);
		float p = findRatio(i, x);
		return myValues[i] + p * (myValues[i + 1] - myValues[i]);
	}
}
