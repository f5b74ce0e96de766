/*
 * A clipped panel that renders another display object, set with setListener, at half scale and
 * flipped vertically over a background mesh that doLayout resizes to the panel; setScrollOffset
 * shifts that content.
 */
package rs.lib.display;

import rs.lib.gl.display.Container;

public class TextureDebugPanel extends Container {
	private ColoredMesh background;
	private ContentRenderable content;
	private float scrollOffset;
	private DisplayObject listener;

	public TextureDebugPanel() {
		setClipToBounds(true);
		content = new ContentRenderable();
		content.setScaleY(-.5f);
		addChild(content);
		background = new ColoredMesh();
		// Behind the content.
		addChildAt(background, 0);
		background.setVertexColor(0, 0, 0.4f);
		background.setVertexColor(1, 0, 0.4f);
		background.setVertexColor(2, 0, 1f);
		background.setVertexColor(3, 0, 1f);
	}
	
	@Override
	protected void doLayout() {
		background.setWidth(myWidth);
		background.setHeight(myHeight);
	}
	
	public void setListener(DisplayObject value) {
		listener = value;
	}

	public void setScrollOffset(float value) {
		if(scrollOffset == value) return;
		scrollOffset = value;
		// With scaleY -0.5, an offset of 100 puts the content at y 50.
		content.setY(-scrollOffset * content.getScaleY());
	}
	
	private class ContentRenderable extends RenderObject {

		@Override
		protected void doInit() {
		}

		@Override
		protected void doRender(float[] parentColorTransform) {
			// Borrows the renderer's transform and clip rect for the listener, then clears both
			// for later draws.
			Renderer r = stage.renderer;
			r.worldTransform = getWorldTransform();
			r.clipRect = getWorldClipRect();
			if(listener != null) {
				r.renderDisplayObject(listener);
			}
			
			r.worldTransform = null;
			r.clipRect = null;
		}
	}
}
