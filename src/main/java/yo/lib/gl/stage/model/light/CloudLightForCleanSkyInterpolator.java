package yo.lib.gl.stage.model.light;

/**
 * Color of the light on single clouds in an open sky by sun elevation; clouds stay lit by the sun
 * a while after it sets below the land horizon.
 */
public class CloudLightForCleanSkyInterpolator {
	private final ColorTable myTable = new ColorTable(
		new float[] {-12, -6, -3, 0, 4, 10},
		new int[] {0x2a3040, 0x5a4a60, 0xc8645a, 0xf09664, 0xffdcb4, 0xffffff});

	public int get(float sunElevation) {
		return myTable.getColor(sunElevation);
	}
}
