package yo.lib.gl.stage.model.light;

/**
 * Color of sunlight by sun elevation: dark blue night, red and orange around sunrise, white day.
 */
public class SunlightColorInterpolator {
	private final ColorTable myTable = new ColorTable(
		new float[] {-18, -12, -6, -2, 0, 3, 8, 20},
		new int[] {0x1c2233, 0x262e45, 0x454a6a, 0x8a6a6a, 0xd2825a, 0xf0b482, 0xfae6cd, 0xffffff});

	public int get(float sunElevation) {
		return myTable.getColor(sunElevation);
	}
}
