/*
 * A display container that turns the stage model's weather into a precipitation mode and density,
 * and hides itself while the density is 0. It listens to the model from construction until
 * doDispose and recomputes on full or weather changes. Play state and box size are only stored
 * here and handed back by the getters.
 */
package yo.lib.gl.stage.cover;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * Box in front of the landscape where rain, snow and hail fall. It follows the weather of the
 * stage model: what falls and how dense; it is hidden when nothing falls.
 */
public class PrecipiBox extends DisplayObjectContainer {
	public static final String MODE_NONE = "none";

	private final YoStageModel myModel;
	private boolean myIsPlay = false;
	private float myBoxWidth = 0;
	private float myBoxHeight = 0;
	private String myMode = MODE_NONE;
	private float myDensity = 0;

	private EventListener<Event> onStageModelChange = event -> {
		YoStageModelDelta delta = (YoStageModelDelta) ((DataEvent) event).data;
		if (delta.all || delta.weather) {
			update();
		}
	};

	public PrecipiBox(YoStage stage) {
		myModel = stage.getModel();
		name = "precipiBox";
		myModel.onChange.add(onStageModelChange);
		// The first update runs in the constructor, so mode, density and visibility are set before
		// any model change arrives.
		update();
	}

	@Override
	protected void doDispose() {
		myModel.onChange.remove(onStageModelChange);
		super.doDispose();
	}

	private void update() {
		MomentWeather weather = myModel.getWeather();
		String mode = MODE_NONE;
		float density = 0;
		if (weather != null && weather.sky != null && weather.sky.precipitation.have()) {
			Precipitation p = weather.sky.precipitation;
			// Hail is tested before snow, and anything else that falls counts as rain.
			mode = p.isHail() ? "hail" : p.isSnow() ? "snow" : "rain";
			// Intensity "light" gives 0.3, "heavy" gives 1, and any other value, null included,
			// gives 0.6. So the density is never 0 while something falls, and the box then stays
			// visible.
			density = "light".equals(p.intensity) ? 0.3f : "heavy".equals(p.intensity) ? 1f : 0.6f;
		}
		myMode = mode;
		myDensity = density;
		// With no weather, no sky or nothing falling, the mode is "none" and the density 0, which
		// hides the box.
		setVisible(density > 0);
	}

	public String getMode() {
		return myMode;
	}

	/**
	 * 0 when nothing falls, up to 1 for heavy precipitation.
	 */
	public float getDensity() {
		return myDensity;
	}

	public void setPlay(boolean value) {
		myIsPlay = value;
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setSize(float width, float height) {
		myBoxWidth = width;
		myBoxHeight = height;
	}

	public float getBoxWidth() {
		return myBoxWidth;
	}

	public float getBoxHeight() {
		return myBoxHeight;
	}
}
