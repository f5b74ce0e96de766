/*
 * Wraps a Garland effect built on the part's container: it is made on attach and disposed on
 * detach. Style, period and offPhase are kept in the part so values set before attach still reach
 * the garland. Play changes are passed on. Light is recomputed from the stage model's "light"
 * material color transform at myDistance, whenever the whole model or its light changes.
 */
package yo.lib.gl.stage.landscape.parts.garland;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.effects.garland.Garland;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A new year garland hung on a house of the landscape.
 */
public class GarlandPart extends LandscapePart {
	public float frameFraction = 0;
	public float offPhase = 0.5f;
	public float period = 3000;

	private Garland myGarland;
	private int myStyle = 1;
	private float myGlowAlpha = 1;
	private final float[] myColorTransform = new float[8];

	public GarlandPart(String path) {
		super(path);
		wantContainer = true;
	}

	public void setStyle(int style) {
		myStyle = style;
		if (myGarland != null) myGarland.setStyle(style);
	}

	public void setGlowAlpha(float value) {
		myGlowAlpha = value;
	}

	@Override
	protected void doAttach() {
		// Without a container there is no garland, and every other method then does nothing.
		if (!(getDob() instanceof DisplayObjectContainer)) return;
		myGarland = new Garland((DisplayObjectContainer) getDob(), getStageModel().ticker);
		// period and offPhase are copied only here; changing them later does not reach a live
		// garland.
		myGarland.period = period;
		myGarland.offPhase = offPhase;
		myGarland.setStyle(myStyle);
		myGarland.setNewYearMonitor(getStageModel().newYearMonitor);
		myGarland.setPlay(isPlay());
		updateLight();
	}

	@Override
	protected void doDetach() {
		if (myGarland == null) return;
		myGarland.dispose();
		myGarland = null;
	}

	@Override
	protected void doPlay(boolean flag) {
		if (myGarland != null) myGarland.setPlay(flag);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Only a full change or a light change alters the garland's colors.
		if (delta.all || delta.light) updateLight();
	}

	private void updateLight() {
		if (myGarland == null) return;
		getStageModel().findColorTransform(myColorTransform, myDistance, "light");
		// Index 3 is the alpha multiplier in the RGBA-multipliers-then-offsets layout; it is
		// replaced by the glow alpha.
		myColorTransform[3] = myGlowAlpha;
		myGarland.updateLight(myColorTransform, getStageModel().light.isDarkForHuman());
	}
}
