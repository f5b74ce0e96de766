package rs.lib.gl.spritetree;

import rs.lib.display.Renderer;

/**
 * Loads path.png and path.bin as an atlas and hands it over as a sprite tree. Once the tree is
 * taken it owns the atlas, and disposing the task leaves it alone.
 */
public class SpriteTreeDataTask extends TextureAtlasLoadTask {
	private SpriteTree mySpriteTree;

	public SpriteTreeDataTask(Renderer renderer, String path, boolean isAsset) {
		super(renderer, path, isAsset);
	}

	public SpriteTree getSpriteTree() {
		if (mySpriteTree == null && getAtlas() != null) {
			mySpriteTree = new SpriteTree(getAtlas());
		}
		return mySpriteTree;
	}

	@Override
	protected void doDispose() {
		if (mySpriteTree != null) return;
		super.doDispose();
	}
}
