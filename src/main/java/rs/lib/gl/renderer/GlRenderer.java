package rs.lib.gl.renderer;

import rs.lib.display.Image;
import rs.lib.display.Stage;
import rs.lib.display.StageKeyEvent;

/**
 * Stand-in for the GL drawing back end (there is no GL context under the JVM test runner): it
 * takes the quads the display list submits each frame and only counts them, with no shader or
 * vertex buffer work. Everything above it (tree, transforms, texture binding) runs as it is.
 */
public class GlRenderer {
	private Stage myStage;
	private final InputHandler myInputHandler = new InputHandler();
	private int myFrameDrawCount;
	private int myLastFrameDrawCount;
	private long myFrameCount;

	public GlRenderer(Stage stage) {
		myStage = stage;
	}

	public void dispose() {
		myStage = null;
	}

	public void beginFrame(float[] backgroundColor) {
		myFrameDrawCount = 0;
	}

	/**
	 * One textured or coloured quad; textureName is -1 for an untextured mesh.
	 */
	public void drawImage(Image image, float[] worldTransform, int textureName, float alpha) {
		myFrameDrawCount++;
	}

	public void endFrame() {
		myLastFrameDrawCount = myFrameDrawCount;
		myFrameCount++;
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
