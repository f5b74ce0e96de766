package yo.lib.gl.stage.landscape;

import rs.lib.display.DisplayObjectContainer;

/**
 * Top of a landscape's part tree. Its content container is the landscape itself, and its children
 * are the landscape's views and their controllers. It is built before the landscape has a stage,
 * so it is initialised later, from Landscape.init().
 */
public class LandscapeRootPart extends LandscapePart {

	public LandscapeRootPart(Landscape landscape) {
		super();
		setLandscape(landscape);
		name = "root";
	}

	@Override
	public DisplayObjectContainer getContentContainer() {
		return myLandscape;
	}

	@Override
	public LandscapeView getLandscapeView() {
		return myLandscape.getView();
	}
}
