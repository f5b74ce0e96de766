/*
 * Shows a snowman only when the day's season is "winter", with the scale field applied to its
 * display object on attach.
 */
package yo.lib.gl.stage.landscape.parts;

import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A snowman; it stands in winter only.
 */
public class SnowmanPart extends StaticObjectPart {
	public float scale = 1;

	public SnowmanPart(String path) {
		this(path, null);
	}

	public SnowmanPart(String path, String anchor) {
		super(path, 10);
		snowAlways = true;
	}

	@Override
	protected void doAttach() {
		if (myDob != null) {
			// The scale is set before super.doAttach so that the parent's attach work sees it
			// already applied.
			myDob.setScaleX(scale);
			myDob.setScaleY(scale);
		}
		super.doAttach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		super.doStageModelChange(delta);
		// The parent handles the change first, then visibility follows the season.
		if (delta.all || delta.day) doUpdate();
	}

	@Override
	protected void doUpdate() {
		if (myDob == null) return;
		boolean winter = "winter".equals(getStageModel().getDay().getSeasonId());
		myDob.setVisible(winter);
		// The parent update runs only while the snowman is shown.
		if (winter) super.doUpdate();
	}
}
