package yo.lib.gl.stage.landscape;

import yo.lib.gl.stage.sky.ClassicSkyPart;

/**
 * A view of sky only, over an empty land.
 */
public class SkyLandscapeView extends LandscapeView {

	public SkyLandscapeView(Landscape landscape) {
		super(landscape);
		addSkyPart(new ClassicSkyPart("sky"));
		addLandPart(new LandPart("land"));
	}
}
