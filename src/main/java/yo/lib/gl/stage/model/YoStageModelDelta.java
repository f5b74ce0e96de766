package yo.lib.gl.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What changed in the stage model since the last dispatch.
 */
public class YoStageModelDelta {
	public boolean all = false;
	public boolean light = false;
	public boolean weather = false;
	public boolean day = false;
	public boolean animatePhotoLandscapes = false;
	public boolean play = false;
	public MomentModelDelta momentModelDelta;
}
