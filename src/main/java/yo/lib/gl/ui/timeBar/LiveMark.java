/*
 * Draws a fixed green mark whose width scales with the stage's vector scale once it is on stage.
 */
package yo.lib.gl.ui.timeBar;

import rs.lib.display.ColoredMesh;

public class LiveMark extends ColoredMesh {
	public static final float LINE_WIDTH = 3;

	public LiveMark(TimeBar host) {
		super();
		setColor(0x2fa900);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		float scale = stage.getUiManager().vectorScale;
		setSize(LINE_WIDTH * scale, 20);
	}
}
