package rs.lib.gl.spritetree;

/**
 * A task that ends with a sprite tree.
 */
public interface SpriteTreeTask {
	SpriteTree getSpriteTree();

	void dispose();
}
