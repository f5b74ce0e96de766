/*
 * An Atlas under another type name; it adds no behaviour.
 */
package rs.lib.gl.spritetree;

public class TextureAtlas extends Atlas {
	public TextureAtlas(SpriteTree spriteTree) {
		super(spriteTree);
	}
}
