package yo.lib.gl.stage.model.light;

/**
 * Brightness (0..1) of an overcast sheet by sun elevation.
 */
public class OvercastSheetBrightnessInterpolator {
	private final ColorTable myTable = new ColorTable(
		new float[] {-12, -6, 0, 6, 20},
		new float[] {0.1f, 0.2f, 0.5f, 0.8f, 1f});

	public float get(float sunElevation) {
		return myTable.getValue(sunElevation);
	}
}
