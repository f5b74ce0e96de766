package yo.lib.gl.stage.landscape;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Glow of the sky around the sun's azimuth; strongest while the sun is low and the sky is open,
 * gone at night and under overcast.
 */
public class SunGlowBoxPart extends LandscapePart {

	public SunGlowBoxPart() {
		super("sunGlowBox");
	}

	@Override
	protected DisplayObject doCreateDob() {
		return new DisplayObjectContainer();
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.weather) {
			update();
		}
	}

	private void update() {
		DisplayObject dob = getDob();
		if (dob == null) return;
		float alpha = findGlowAlpha(getStageModel());
		dob.setAlpha(alpha);
		dob.setVisible(alpha > 0);
	}

	/**
	 * Full glow with the sun at the horizon, fading out by 20 degrees above it and 6 below.
	 */
	public static float findGlowAlpha(YoStageModel model) {
		if (model.getAstro() == null || model.getAstro().sunMoonState == null) return 0;
		MomentWeather weather = model.getWeather();
		if (weather != null && weather.sky != null && weather.sky.isOvercast()) return 0;
		double elevation = model.getAstro().sunMoonState.sunPosition.elevation;
		if (elevation < -6 || elevation > 20) return 0;
		if (elevation < 0) return (float) ((elevation + 6) / 6);
		return (float) (1 - elevation / 20);
	}
}
