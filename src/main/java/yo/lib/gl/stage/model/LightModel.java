/*
 * Derives the stage's ambient light colour from sun and moon elevation, cloud cover, overcast
 * transition, precipitation and thunderstorms. It flags delta.light on the stage model only when
 * that colour actually changes. update recomputes sunlight, moonlight and the blended ambient
 * colour; it runs on moment model changes and when the minimal ambient lightness changes. Cloud
 * and overcast sheet colours are computed on request, and the sheet colour is cached until
 * invalidateOvercastSheetLight or a thunder change clears it.
 */
package yo.lib.gl.stage.model;

import rs.lib.Logger;
import rs.lib.astro.SunMoonState;
import rs.lib.color.ColorConverter;
import rs.lib.color.ColorUtils;
import rs.lib.color.Hsl;
import rs.lib.util.Utils;

import yo.lib.gl.stage.model.light.CloudLightForCleanSkyInterpolator;
import yo.lib.gl.stage.model.light.MoonLightInterpolator;
import yo.lib.gl.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.gl.stage.model.light.SunlightColorInterpolator;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public final class LightModel {
	public static final String MATERIAL_GROUND = "ground";
	public static final String MATERIAL_AIR_SNOW = "air_snow";
	public static final String MATERIAL_SNOW = "snow";
	public static final String MATERIAL_LIGHT = "light";
	public static float DEFAULT_AIR_SNOW_REFLECTION_RATIO = 3.5f;
	public static float DEFAULT_SNOW_REFLECTION_RATIO = 1.5f;
	public static float DESKTOP_DEFAULT_AIR_SNOW_REFLECTION_RATIO = 4.5f;
	public static float AIR_SNOW_REFLECTION_RATIO = 2.5f;
	public static int THUNDERSTORM_LIGHT_COLOR = 0x888888;
	public static int NORMAL_OVERCAST_LIGHT_COLOR = 0xE8E8FF;
	public static int NORMAL_OVERCAST_SHEET_LIGHT_COLOR = 0xffffff;

	private YoStageModel myModel;
	private int mySunLightColor = 0xffffff;
	private int myMoonLightColor = 0xffffff;
	private int myAmbientLightColor = 0xffffff;
	/**
	 * Lower bound for the sunlight's HSL lightness; 0 leaves the interpolated colour as it is.
	 */
	private float myMinimalAmbientLight = 0;
	private SunlightColorInterpolator mySunlightColorInterpolator = new SunlightColorInterpolator();
	private MoonLightInterpolator myMoonLightInterpolator = new MoonLightInterpolator();
	private CloudLightForCleanSkyInterpolator myCloudLightForCleanSkyInterpolator = new CloudLightForCleanSkyInterpolator();
	private MomentWeather myWeather;
	private OvercastSheetBrightnessInterpolator myOvercastSheetBrightnessInterpolator = new OvercastSheetBrightnessInterpolator();
	/**
	 * False makes the next getOvercastSheetLightColor call recompute myOvercastSheetLightColor.
	 */
	private boolean myValidOvercastSheetLight;
	private int myOvercastSheetLightColor = 0xffffff;
	private Hsl myTempHsl = new Hsl();
	private Hsl myTempHsl2 = new Hsl();

	public LightModel(YoStageModel model) {
		myModel = model;
		myWeather = myModel.momentModel.weather;
	}

	public void dispose() {
	}

	void onMomentModelChange() {
		update();
	}

	private void update() {
		SunMoonState astro = myModel.getAstro().sunMoonState;
		// With either position missing, the previous colours are kept and no delta is raised.
		if (astro.sunPosition == null) {
			Logger.logSevere("LightModel, myModel.astro.sunPosition missing");
			return;
		}
		if (astro.moonPosition == null) {
			Logger.logSevere("LightModel, moonPosition missing");
			return;
		}
		int color;
		double sunElevation = astro.sunPosition.elevation;
		color = mySunlightColorInterpolator.get((float)sunElevation);
		// Raising only the HSL lightness keeps the sunlight's hue and saturation. Example: with a
		// minimum of 0.2, a night colour of lightness 0.05 is lifted to 0.2.
		ColorConverter.rgbToHsl(color, myTempHsl);
		float L = myTempHsl.getLightness();
		if (L < myMinimalAmbientLight) {
			myTempHsl.setLightness(myMinimalAmbientLight);
			color = ColorConverter.hslToRgb(myTempHsl);
		}
		mySunLightColor = color;

		double moonElevation = astro.moonPosition.elevation;
		myMoonLightColor = myMoonLightInterpolator.get((float)moonElevation);

		color = mySunLightColor;
		String cloudsValue = myWeather.sky.clouds.getValue();
		// With the moon above the horizon and a clear or fair sky, the brighter of sunlight and
		// moonlight is used.
		if (moonElevation > 0 && (Utils.equal(cloudsValue, "clear") || Utils.equal(cloudsValue, "fair"))) {
			float mainParam = ColorUtils.luminance(mySunLightColor);
			float extraParam = ColorUtils.luminance(myMoonLightColor);
			if (extraParam > mainParam) {
				color = myMoonLightColor;
			}
		}

		// A phase of 0 skips the overcast colour; otherwise the phase is passed as the mix ratio
		// toward it.
		float overcastTransitionPhase = myWeather.sky.getOvercastTransitionPhase();
		if (overcastTransitionPhase != 0) {
			int overcastColor = computeOvercastLightColor();
			color = ColorUtils.mix(color, overcastColor, overcastTransitionPhase);
		}

		// An unchanged colour raises no delta, so views reacting to delta.light, such as
		// PhotoViewsController, update only on real changes.
		if (myAmbientLightColor == color) return;
		myAmbientLightColor = color;

		YoStageModelDelta delta = myModel.requestDelta();
		delta.light = true;
	}

	public void invalidateOvercastSheetLight() {
		myValidOvercastSheetLight = false;
	}

	/**
	 * Thunder alters the sheet colour through the darker cap and flash mixing, so the cache is
	 * dropped and a light change is flagged even if the ambient colour stays the same.
	 */
	void onThunderChange() {
		myValidOvercastSheetLight = false;
		YoStageModelDelta delta = myModel.requestDelta();
		delta.light = true;
	}

	/**
	 * Scales a fixed base colour, greyer in a thunderstorm, to the sunlight's luminance, so
	 * overcast light darkens with the sun; precipitation may lower it further.
	 */
	private int computeOvercastLightColor() {
		int color = NORMAL_OVERCAST_LIGHT_COLOR;
		float L = ColorUtils.luminance(mySunLightColor);
		if (myModel.getWeather().sky.thunderstorm.have()) {
			color = THUNDERSTORM_LIGHT_COLOR;
		}
		L = adjustBrightnessWithPrecipitation(L);
		color = ColorUtils.applyBrightness(color, L);
		return color;

	}

	/**
	 * Overcast skies mix a fixed bluish base with the cached sheet colour; other skies take a
	 * colour straight from the sun elevation.
	 */
	public int getCloudsLightColor() {
		int color;
		if (myWeather.sky.isOvercast()) {
			color = 0xBCD5EB;
			if (myModel.getWeather().sky.thunderstorm.have()) {
				color = 0xA3B9CC;
			}
			int sheetColor = getOvercastSheetLightColor();
			color = ColorUtils.mix(color, sheetColor);
		}
		else {
			double sunElevation = myModel.getAstro().sunMoonState.sunPosition.elevation;
			color = myCloudLightForCleanSkyInterpolator.get((float)sunElevation);
		}

		return color;
	}

	/**
	 * The flag is set before computing, so later calls return the stored colour until it is
	 * invalidated, even as the sun elevation or the flash alpha change.
	 */
	public int getOvercastSheetLightColor() {
		if (myValidOvercastSheetLight) return myOvercastSheetLightColor;
		myValidOvercastSheetLight = true;

		double sunElevation = myModel.getAstro().sunMoonState.sunPosition.elevation;
		float brightness = myOvercastSheetBrightnessInterpolator.get((float)sunElevation);
		brightness = adjustBrightnessWithPrecipitation(brightness);
		int color = NORMAL_OVERCAST_SHEET_LIGHT_COLOR;
		if (myModel.getWeather().sky.thunderstorm.have()) {
			// Above 3 degrees, a thunderstorm caps the sheet at 0.6 brightness. During a flash the
			// colour is mixed toward white by 0.5 plus the flash cover alpha, capped at 1; for
			// example, a cover of 0.3 gives 0.8.
			if (sunElevation > 3) {
				brightness = Math.min(0.6f, brightness);
			}
			color = ColorUtils.applyBrightness(color, brightness);
			if (myModel.thunder.isFlash()) {
				float coverAlpha = myModel.thunder.findFlashCoverAlpha();
				coverAlpha = Math.min(1, 0.5f + coverAlpha);
				color = ColorUtils.mix(color, 0xffffff, coverAlpha);
			}
		}
		else {
			color = ColorUtils.applyBrightness(color, brightness);
		}

		myOvercastSheetLightColor = color;
		return myOvercastSheetLightColor;
	}

	/**
	 * Maps brightness in [0.8, 1] linearly onto [0.8, precRatio]. With precRatio 1 the value is
	 * unchanged. With 0.8 every value in range becomes 0.8; for example, 0.95 gives 0.8 + 0.15 * 0
	 * / 0.2 = 0.8. Values outside the range, and skies without precipitation, pass through.
	 */
	private float adjustBrightnessWithPrecipitation(float brightness) {
		Precipitation p = myWeather.sky.precipitation;
		if (!p.have()) {
			return brightness;
		}
		float precRatio = 0.80f;
		if (p.mode == "snow" || p.mode == "hail") {
			precRatio = 1;
		}
		float limit = 0.80f;
		if (brightness < limit) return brightness;
		if (brightness > 1) return brightness;

		// 0.8 -> 0.8
		// 1 -> precRatio
		brightness = limit + (brightness - limit) * (precRatio - limit) / (1 - limit);
		return brightness;
	}

	public int getAmbientLightColor() {
		return myAmbientLightColor;
	}

	/**
	 * Dark means the ambient colour's luminance is below 0.5.
	 */
	public boolean isDarkForHuman() {
		float L = ColorUtils.luminance(myAmbientLightColor);
		return (L < 0.5);
	}

	public float findAmbientLightLuminance() {
		return ColorUtils.luminance(getAmbientLightColor());
	}

	/**
	 * Recomputes at once, so the new floor reaches the ambient colour and the delta in the same
	 * call.
	 */
	public void setMinimalAmbientLight(float value) {
		if (myMinimalAmbientLight == value) return;
		myMinimalAmbientLight = value;
		update();
	}

}
