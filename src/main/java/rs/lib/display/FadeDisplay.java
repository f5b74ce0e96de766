package rs.lib.display;

/**
 * Shows a container through an image whose alpha fades the whole content at once. The image is
 * backed by a framebuffer texture of the view's size that the content is drawn into.
 */
public class FadeDisplay extends DisplayObjectContainer {
	private final DisplayObjectContainer myContainer;
	private final FadeImage myImage;
	private FramebufferTexture myTexture;

	public FadeDisplay(Renderer renderer) {
		myContainer = new DisplayObjectContainer();
		myContainer.name = "fadeContent";
		int w = Math.max(1, renderer.getViewWidth());
		int h = Math.max(1, renderer.getViewHeight());
		myTexture = new FramebufferTexture(renderer.getTextureManager(), w, h);
		myImage = new FadeImage(new TextureRegion(myTexture, null));
		myImage.name = "fadeImage";
		addChild(myContainer);
		addChild(myImage);
	}

	@Override
	protected void doDispose() {
		if (myTexture != null) {
			myTexture.dispose();
			myTexture = null;
		}
	}

	public DisplayObjectContainer getContainer() {
		return myContainer;
	}

	public Image getImage() {
		return myImage;
	}

	/**
	 * The framebuffer output; its alpha is the content's alpha.
	 */
	private class FadeImage extends Image {
		FadeImage(TextureRegion region) {
			super(region, true);
		}

		@Override
		public void setAlpha(float alpha) {
			super.setAlpha(alpha);
			myContainer.setAlpha(alpha);
		}
	}
}
