package yo.app.location.header;

import rs.lib.gl.ui.LayoutPanel;

/**
 * An empty row of the HUD (24 units high) that keeps the panels below it in place.
 */
public class SpacerPanel extends LayoutPanel {
	private static final float HEIGHT = 24;

	public SpacerPanel() {
		name = "spacer";
	}

	@Override
	protected void doLayout() {
		float scale = stage == null ? 1 : stage.getUiManager().dpiScale;
		float height = (float) Math.floor(HEIGHT * scale);
		if (getHeight() != height) {
			setSizeInternal(getWidth(), height, false);
		}
	}
}
