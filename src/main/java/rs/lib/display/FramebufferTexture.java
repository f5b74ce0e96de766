package rs.lib.display;

/**
 * A texture that is drawn into through the texture manager's shared framebuffer; it has no
 * pixels of its own, and GL storage is allocated empty on bind.
 */
public class FramebufferTexture extends BaseTexture {
	public int framebuffer = -1;

	public FramebufferTexture(TextureManager textureManager, int width, int height) {
		super(textureManager);
		myWidth = width;
		myHeight = height;
		textureManager.registerTexture(this);
		myIsRegistered = true;
	}
}
