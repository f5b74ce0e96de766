package rs.lib.gl.spritetree;

import rs.lib.display.TextureRegion;

/**
 * Named texture regions of a loaded sprite tree; disposing the atlas disposes the tree.
 */
public class Atlas {
	private SpriteTree mySpriteTree;

	public Atlas(SpriteTree spriteTree) {
		mySpriteTree = spriteTree;
	}

	public TextureRegion getTexture(String name) {
		return mySpriteTree.getTexture(name);
	}

	public SpriteTree getSpriteTree() {
		return mySpriteTree;
	}

	public void dispose() {
		if (mySpriteTree == null) return;
		mySpriteTree.dispose();
		mySpriteTree = null;
	}
}
