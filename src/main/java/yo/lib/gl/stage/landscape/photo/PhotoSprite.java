package yo.lib.gl.stage.landscape.photo;

import rs.lib.display.BaseTexture;
import rs.lib.display.ClipRect;
import rs.lib.display.Image;
import rs.lib.display.TextureRegion;

/**
 * The photo of a photo landscape on the stage, with its optional depth and parallax maps that
 * shift its pixels while the parallax is on.
 */
public class PhotoSprite extends Image {
	private BaseTexture myDepthTexture;
	private BaseTexture myParallaxTexture;
	private boolean myIsParallaxEnabled = false;

	public PhotoSprite(BaseTexture texture) {
		super(new TextureRegion(texture, new ClipRect(0, 0, texture.getWidth(), texture.getHeight())));
		name = "photo";
	}

	public void setDepthTexture(BaseTexture value) {
		myDepthTexture = value;
	}

	public BaseTexture getDepthTexture() {
		return myDepthTexture;
	}

	public void setParallaxTexture(BaseTexture value) {
		myParallaxTexture = value;
	}

	public BaseTexture getParallaxTexture() {
		return myParallaxTexture;
	}

	/**
	 * The parallax map is used only while the parallax is on and the map is loaded.
	 */
	public void setParallaxEnabled(boolean value) {
		myIsParallaxEnabled = value;
	}

	public boolean isParallaxOn() {
		return myIsParallaxEnabled && myParallaxTexture != null;
	}
}
