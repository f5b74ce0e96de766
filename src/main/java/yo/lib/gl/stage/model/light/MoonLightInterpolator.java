package yo.lib.gl.stage.model.light;

/**
 * Color of moonlight by moon elevation: none below the horizon, pale blue when high.
 */
public class MoonLightInterpolator {
	private final ColorTable myTable = new ColorTable(
		new float[] {-5, 0, 10, 30},
		new int[] {0x000000, 0x1a1e2a, 0x3a4258, 0x4a5470});

	public int get(float moonElevation) {
		return myTable.getColor(moonElevation);
	}
}
