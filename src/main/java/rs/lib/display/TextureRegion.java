/*
 * Names a rectangle of a base texture; without given bounds, getBounds covers the whole texture
 * once its size is known and returns null before that.
 */
package rs.lib.display;

public class TextureRegion {

	protected BaseTexture baseTexture;
	private ClipRect bounds;

	public TextureRegion(BaseTexture baseTexture_, ClipRect bounds_) {
		baseTexture = baseTexture_;
		bounds = bounds_;
	}

	public ClipRect getBounds() {
		if (bounds == null) {
			int width = baseTexture.getWidth();
			int height = baseTexture.getHeight();
			if (width == -1 || height == -1) return bounds;
			bounds = new ClipRect(0, 0, width, height);
		}
		
		return bounds;
	}

	public BaseTexture getBaseTexture() {
		return baseTexture;
	}
}
