package yo.lib.gl;

import rs.lib.display.Image;
import rs.lib.display.TextureRegion;
import rs.lib.gl.spritetree.TextureAtlas;

/**
 * Icons of the UI atlas, handed out as new images.
 */
public class UiTextures {
	private final TextureAtlas myAtlas;

	public UiTextures(TextureAtlas atlas) {
		myAtlas = atlas;
	}

	/**
	 * A new image of the named icon, or null when the atlas has none.
	 */
	public Image getTexture(String name) {
		TextureRegion region = myAtlas.getTexture(name);
		return region == null ? null : new Image(region);
	}
}
