package rs.lib.gl.spritetree;

import rs.lib.display.Renderer;

/**
 * A sprite tree load whose result is used as a plain texture atlas.
 */
public class AtlasLoadTask extends SpriteTreeLoadTask {
	private TextureAtlas myAtlas;

	public AtlasLoadTask(Renderer renderer, String path) {
		super(renderer, path);
		setName("AtlasLoadTask, path=" + path);
	}

	public TextureAtlas getAtlas() {
		if (myAtlas == null && getSpriteTree() != null) {
			myAtlas = new TextureAtlas(getSpriteTree());
		}
		return myAtlas;
	}
}
