/*
 * Wraps a sky view as a landscape part anchored first: doInit builds the view, doCreateDob hands
 * it out as the part's display object, and doDispose disposes it.
 */
package yo.lib.gl.stage.sky;

import rs.lib.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The sky behind the land of a landscape view.
 */
public class ClassicSkyPart extends LandscapePart {
	private SkyView myView;

	public ClassicSkyPart(String path) {
		super(path, ANCHOR_FIRST);
	}

	@Override
	protected void doInit() {
		myView = new SkyView(getStageModel());
	}

	@Override
	protected void doDispose() {
		if (myView != null) {
			myView.dispose();
			myView = null;
		}
	}

	@Override
	protected DisplayObject doCreateDob() {
		// Null before doInit and after doDispose.
		return myView;
	}

	public SkyView getView() {
		return myView;
	}
}
