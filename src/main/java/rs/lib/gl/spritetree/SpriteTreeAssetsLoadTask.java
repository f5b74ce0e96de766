package rs.lib.gl.spritetree;

import rs.lib.display.Renderer;

/**
 * A sprite tree from the app's assets, or from a file when isAssets is false.
 */
public class SpriteTreeAssetsLoadTask extends SpriteTreeLoadTask {
	public SpriteTreeAssetsLoadTask(Renderer renderer, String path, boolean isAssets) {
		super(renderer, path, isAssets);
		setName("SpriteTreeAssetsLoadTask, path=" + path);
	}
}
