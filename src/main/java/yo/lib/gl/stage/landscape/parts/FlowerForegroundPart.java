package yo.lib.gl.stage.landscape.parts;

import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Plants in the very front of the landscape; they stand from spring to autumn and are gone under
 * the snow.
 */
public class FlowerForegroundPart extends StaticObjectPart {
	/**
	 * Folder of the plant pictures.
	 */
	public String assetsDir;

	public FlowerForegroundPart(String path) {
		super(path, 5);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		super.doStageModelChange(delta);
		if (delta.all || delta.day) {
			doUpdate();
		}
	}

	@Override
	protected void doUpdate() {
		if (myDob == null) return;
		boolean winter = "winter".equals(getStageModel().getDay().getSeasonId());
		myDob.setVisible(!winter);
		if (!winter) super.doUpdate();
	}
}
