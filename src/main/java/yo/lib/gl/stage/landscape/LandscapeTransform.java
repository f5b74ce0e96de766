package yo.lib.gl.stage.landscape;

import rs.lib.display.PointD;

/**
 * Zoom and pan of the land inside a landscape view. Pan is measured in screen pixels from the
 * horizontal center and the bottom edge of the viewport.
 */
public class LandscapeTransform {
	public PointD pan = new PointD();
	public float scale = 1;

	public LandscapeTransform() {
	}

	public LandscapeTransform(LandscapeTransform t) {
		assign(t);
	}

	public void assign(LandscapeTransform t) {
		pan.x = t.pan.x;
		pan.y = t.pan.y;
		scale = t.scale;
	}

	@Override
	public String toString() {
		return "scale=" + scale + ", pan=" + pan.x + "," + pan.y;
	}
}
