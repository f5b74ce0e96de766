package yo.lib.gl.stage.landscape;

import rs.lib.display.PointD;

/**
 * Outline of the land against the sky: for each x (in manifest units, one column per unit), the y
 * where the land begins. A point at or below the line is covered by the land.
 */
public class SkyLine {
	private final int[] myLandTops;

	public SkyLine(int[] landTops) {
		myLandTops = landTops;
	}

	public boolean isCovered(PointD p) {
		int x = (int) Math.floor(p.x);
		if (x < 0 || x >= myLandTops.length) return false;
		return p.y >= myLandTops[x];
	}
}
