package yo.lib.gl.landscape;

import yo.lib.gl.builtin.NativeLandscapes;

public class LandscapeIds {

	/**
	 * Built-in landscapes are drawn from the app's own assets, so they need no download.
	 */
	public static boolean isBuiltIn(String landscapeId) {
		return landscapeId != null && NativeLandscapes.findSpec(landscapeId) != null;
	}
}
