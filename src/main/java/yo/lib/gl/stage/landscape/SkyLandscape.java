package yo.lib.gl.stage.landscape;

import yo.lib.gl.stage.YoStage;

/**
 * Landscape with the sky alone: shown while no landscape is loaded, or when one fails.
 */
public class SkyLandscape extends Landscape {
	public static final String ID = "#sky";

	public SkyLandscape(YoStage stage) {
		LandscapeInfo info = new LandscapeInfo(ID);
		info.setLandscapeClass((Class) SkyLandscape.class);
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.getDefaultView().setWantSky(true);
		info.setManifest(manifest);
		init(stage, info);
	}

	@Override
	protected void doInit() {
		setView(new SkyLandscapeView(this));
	}
}
