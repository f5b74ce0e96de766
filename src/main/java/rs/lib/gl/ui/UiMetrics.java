package rs.lib.gl.ui;

import rs.lib.display.ClipRect;

/**
 * Scale and the layout bounds of the interface area.
 */
public class UiMetrics {
	public float scale;
	public Layout layout = new Layout();

	public UiMetrics(float scale) {
		this.scale = scale;
	}

	public static class Layout {
		private final ClipRect myBounds = new ClipRect();

		public ClipRect getBounds() {
			return myBounds;
		}
	}
}
