package rs.lib.gl.renderer;

import java.util.Arrays;

import rs.lib.display.DisplayObject;
import rs.lib.display.Image;
import rs.lib.display.Stage;
import rs.lib.display.StageKeyEvent;

/**
 * Stand-in for the GL drawing back end (there is no GL context under the JVM test runner): it
 * takes the quads the display list submits each frame and only counts them, with no shader or
 * vertex buffer work. Everything above it (tree, transforms, texture binding) runs as it is.
 * A frame that submits the same quads as the one before (same nodes, textures, transforms, sizes,
 * colours and alpha) draws no change.
 */
public class GlRenderer {
	private Stage myStage;
	private final InputHandler myInputHandler = new InputHandler();
	private int myFrameDrawCount;
	private int myLastFrameDrawCount;
	private long myFrameCount;
	private long myFrameHash;
	private long myLastFrameHash;
	private boolean myIsFrameChanged;

	public GlRenderer(Stage stage) {
		myStage = stage;
	}

	public void dispose() {
		myStage = null;
	}

	public void beginFrame(float[] backgroundColor) {
		myFrameDrawCount = 0;
		myFrameHash = 17;
		if (backgroundColor != null) add(Arrays.hashCode(backgroundColor));
	}

	/**
	 * One textured or coloured quad; textureName is -1 for an untextured mesh.
	 */
	public void drawImage(Image image, float[] worldTransform, int textureName, float alpha) {
		myFrameDrawCount++;
		drawObject(image, worldTransform, alpha);
		add(System.identityHashCode(image.getTexture()));
		add(textureName);
		add(Float.floatToIntBits(image.getWidth()));
		add(Float.floatToIntBits(image.getHeight()));
		add(Arrays.hashCode(image.debugGetLights()));
	}

	/**
	 * A node that draws itself (a RenderObject), as far as its place and alpha tell.
	 */
	public void drawObject(DisplayObject ob, float[] worldTransform, float alpha) {
		add(System.identityHashCode(ob));
		add(Arrays.hashCode(worldTransform));
		add(Float.floatToIntBits(alpha));
	}

	public void endFrame() {
		myLastFrameDrawCount = myFrameDrawCount;
		myFrameCount++;
		add(myFrameDrawCount);
		myIsFrameChanged = myFrameCount == 1 || myFrameHash != myLastFrameHash;
		myLastFrameHash = myFrameHash;
	}

	/**
	 * Whether the last frame drew anything other than the frame before it.
	 */
	public boolean isFrameChanged() {
		return myIsFrameChanged;
	}

	private void add(int value) {
		myFrameHash = myFrameHash * 31 + value;
	}

	public int getLastFrameDrawCount() {
		return myLastFrameDrawCount;
	}

	public long getFrameCount() {
		return myFrameCount;
	}

	public Stage getStage() {
		return myStage;
	}

	public InputHandler getInputHandler() {
		return myInputHandler;
	}

	/**
	 * Keys not consumed by stage listeners come here; a delegate may take them (focus moves).
	 */
	public static class InputHandler {
		public KeyDelegate delegate;

		public boolean handle(StageKeyEvent event) {
			if (delegate == null) return false;
			return delegate.handle(event);
		}
	}

	public interface KeyDelegate {
		boolean handle(StageKeyEvent event);
	}
}
