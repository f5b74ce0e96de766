package yo.lib.gl.effects.halloween;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.moment.MomentDay;

/**
 * A Halloween pumpkin set on the land on the 31st of October.
 * x, y: where it stands (vector units); its size shrinks with the distance, scaleRadiusPercent
 * of its width varying around identityScale.
 */
public class HalloweenPumpkinPart extends LandscapePart {
	public float x;
	public float y;
	public float identityScale = 1;
	public float scaleRadiusPercent = 0;

	private Pumpkin myPumpkin;

	public HalloweenPumpkinPart(int distance) {
		super("pumpkin");
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doDetach() {
		removePumpkin();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) update();
	}

	private void update() {
		boolean show = getStageModel().haveFun() && getStageModel().getDay().isNotableDate(MomentDay.HALLOWEEN);
		if (show && myPumpkin == null) {
			myPumpkin = new Pumpkin(getLandscapeView());
			float scale = getVectorScale();
			myPumpkin.setX(x * scale);
			myPumpkin.setY(y * scale);
			float s = identityScale * (1 + scaleRadiusPercent);
			myPumpkin.setScaleX(s);
			myPumpkin.setScaleY(s);
			getContentContainer().addChild(myPumpkin);
		}
		else if (!show) {
			removePumpkin();
		}
	}

	private void removePumpkin() {
		if (myPumpkin == null) return;
		if (myPumpkin.parent != null) myPumpkin.parent.removeChild(myPumpkin);
		myPumpkin.dispose();
		myPumpkin = null;
	}
}
