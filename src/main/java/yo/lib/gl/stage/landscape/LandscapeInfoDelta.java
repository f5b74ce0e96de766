package yo.lib.gl.stage.landscape;

/**
 * Changes of one LandscapeInfo collected until its next validation.
 */
public class LandscapeInfoDelta {
	public LandscapeInfo info;
	public boolean all = false;

	public LandscapeInfoDelta(LandscapeInfo info) {
		this.info = info;
	}
}
