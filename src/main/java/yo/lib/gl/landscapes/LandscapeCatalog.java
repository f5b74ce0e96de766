package yo.lib.gl.landscapes;

import yo.lib.gl.builtin.NativeLandscapes;
import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * The landscapes offered to every user: the built-in ones and those served by the landscape
 * server. A photo of the user's own is not in the catalog.
 */
public class LandscapeCatalog {

	public static boolean contains(String landscapeId) {
		if (landscapeId == null) return false;
		return NativeLandscapes.findSpec(landscapeId) != null || LandscapeInfo.isRemote(landscapeId);
	}
}
