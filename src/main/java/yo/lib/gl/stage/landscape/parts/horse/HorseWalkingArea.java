package yo.lib.gl.stage.landscape.parts.horse;

/**
 * Stretch of land where horses walk, in vector units: from minX to maxX along the line y.
 */
public class HorseWalkingArea {
	public float minX;
	public float maxX;
	public float y;

	public HorseWalkingArea(float minX, float maxX, float y) {
		this.minX = minX;
		this.maxX = maxX;
		this.y = y;
	}

	public float clampX(float x) {
		return Math.max(minX, Math.min(maxX, x));
	}
}
