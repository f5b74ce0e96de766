/*
 * Hands each stage draw to its renderer; once dispose() runs or the renderer is disposed, render()
 * does nothing.
 */
package rs.lib.display.render;

import rs.lib.display.Renderer;
import rs.lib.display.Stage;

/**
 * Draws one stage per frame through its renderer.
 */
public class MainRenderer {
	private Renderer myRenderer;

	public MainRenderer(Renderer renderer) {
		myRenderer = renderer;
	}

	public void dispose() {
		myRenderer = null;
	}

	public void render(Stage stage) {
		if (myRenderer == null || myRenderer.isDisposed()) return;
		myRenderer.renderStage(stage);
	}
}
