/*
 * Holds the sky's frame (size, location, scale, sun azimuth width) and its zenith and horizon
 * colors. The colors are recomputed from the stage model's sun elevation and weather when the
 * stage model reports a change to all, light, weather or day, and apply() then dispatches
 * onChange. The frame setters only store values without dispatching, so apply() must follow them.
 * findGradientColorForRatio blends the two stored colors.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The sky of a landscape view: its frame on the stage (in sky units, times the scale) and its
 * gradient from the zenith (ratio 0) to the horizon (ratio 255), colored by the sun elevation and
 * the clouds. Follows the stage model; apply() tells the view.
 */
public class SkyModel {
	/**
	 * ZENITH and HORIZON hold one color for each entry of ELEVATIONS, which are sun elevations in
	 * degrees.
	 */
	private static final int[] ZENITH = {0x0a0f23, 0x1e2d5a, 0x3c64aa, 0x3c78d2};
	private static final int[] HORIZON = {0x141c32, 0x9a6a72, 0xf0a078, 0xbed7f0};
	private static final float[] ELEVATIONS = {-18, -6, 0, 10};
	private static final int OVERCAST_ZENITH = 0x9ca4ac;
	private static final int OVERCAST_HORIZON = 0xc4c8cc;

	public Signal<Event> onChange = new Signal<>();

	private final YoStageModel myStageModel;
	private float myWidth = 0;
	private float myHeight = 0;
	private float myScale = 1;
	private int myX = 0;
	private int myY = 0;
	private float mySunAzimuthWidth = 0;
	private int myZenithColor;
	private int myHorizonColor;
	private boolean myIsDisposed = false;

	private EventListener<Event> onStageModelChange = event -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) event).data;
		// Deltas that carry only other flags, such as play, are ignored.
		if (delta.all || delta.light || delta.weather || delta.day) {
			updateColors();
			apply();
		}
	};

	public SkyModel(YoStageModel stageModel) {
		myStageModel = stageModel;
		stageModel.onChange.add(onStageModelChange);
		// The colors are ready right after construction, but no onChange is sent until apply().
		updateColors();
	}

	public void dispose() {
		// A second call does nothing.
		if (myIsDisposed) return;
		myIsDisposed = true;
		myStageModel.onChange.remove(onStageModelChange);
	}

	private void updateColors() {
		// With no astro or sun-moon state, the sun counts as 10 degrees high, which gives the
		// last, daytime pair of colors.
		float elevation = 10;
		if (myStageModel.getAstro() != null && myStageModel.getAstro().sunMoonState != null) {
			elevation = (float) myStageModel.getAstro().sunMoonState.sunPosition.elevation;
		}
		int zenith = interpolate(ZENITH, elevation);
		int horizon = interpolate(HORIZON, elevation);
		MomentWeather weather = myStageModel.getWeather();
		if (weather != null && weather.sky != null && weather.sky.isOvercast()) {
			// An overcast sky ignores the elevation: fixed greys are darkened by the ambient light
			// color, channel by channel.
			int light = myStageModel.light.getAmbientLightColor();
			zenith = multiply(OVERCAST_ZENITH, light);
			horizon = multiply(OVERCAST_HORIZON, light);
		}
		myZenithColor = zenith;
		myHorizonColor = horizon;
	}

	public int getZenithColor() {
		return myZenithColor;
	}

	public int getHorizonColor() {
		return myHorizonColor;
	}

	/**
	 * ratio: 0 at the zenith, 255 at the horizon.
	 */
	public int findGradientColorForRatio(int ratio) {
		// Out-of-range ratios are clamped; ratio 255 gives exactly the horizon color.
		return mix(myZenithColor, myHorizonColor, Math.max(0, Math.min(255, ratio)) / 255f);
	}

	public void setSize(float width, float height) {
		myWidth = width;
		myHeight = height;
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public void setScale(float value) {
		myScale = value;
	}

	public float getScale() {
		return myScale;
	}

	public void setLocation(int x, int y) {
		myX = x;
		myY = y;
	}

	public int getX() {
		return myX;
	}

	public int getY() {
		return myY;
	}

	public void setSunAzimuthWidth(float value) {
		mySunAzimuthWidth = value;
	}

	public float getSunAzimuthWidth() {
		return mySunAzimuthWidth;
	}

	public void apply() {
		onChange.dispatch(null);
	}

	private static int interpolate(int[] colors, float elevation) {
		// Elevation -3 falls in the -6..0 segment with p 0.5, half way between the second and
		// third colors; any elevation above 10 returns the last color.
		if (elevation <= ELEVATIONS[0]) return colors[0];
		for (int i = 0; i < ELEVATIONS.length - 1; i++) {
			if (elevation <= ELEVATIONS[i + 1]) {
				float p = (elevation - ELEVATIONS[i]) / (ELEVATIONS[i + 1] - ELEVATIONS[i]);
				return mix(colors[i], colors[i + 1], p);
			}
		}
		return colors[colors.length - 1];
	}

	static int mix(int a, int b, float p) {
		int r = Math.round(((a >> 16) & 0xff) + p * (((b >> 16) & 0xff) - ((a >> 16) & 0xff)));
		int g = Math.round(((a >> 8) & 0xff) + p * (((b >> 8) & 0xff) - ((a >> 8) & 0xff)));
		int bl = Math.round((a & 0xff) + p * ((b & 0xff) - (a & 0xff)));
		return (r << 16) | (g << 8) | bl;
	}

	static int multiply(int a, int b) {
		// Integer division truncates: channel 0x9c (156) times 128, divided by 255, gives 78.
		int r = ((a >> 16) & 0xff) * ((b >> 16) & 0xff) / 255;
		int g = ((a >> 8) & 0xff) * ((b >> 8) & 0xff) / 255;
		int bl = (a & 0xff) * (b & 0xff) / 255;
		return (r << 16) | (g << 8) | bl;
	}
}
