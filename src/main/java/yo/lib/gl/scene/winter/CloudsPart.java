/*
 * Shows or hides the clouds clip according to the stage weather, tints it with the clouds light
 * color, and scrolls it sideways each tick by the 2D wind speed. update runs on attach and on
 * full, weather or light model changes. The tick listener lives from attach to detach.
 */
package yo.lib.gl.scene.winter;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Clouds drifting over the winter scene with the wind; hidden in a clear or overcast sky.
 */
public class CloudsPart extends LandscapePart {

	private EventListener<Event> onTick = event -> tick(getStageModel().ticker.deltaMs);

	public CloudsPart() {
		super("clouds_mc");
	}

	@Override
	protected void doAttach() {
		update();
		getStageModel().ticker.onTick.add(onTick);
	}

	@Override
	protected void doDetach() {
		getStageModel().ticker.onTick.remove(onTick);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.light) update();
	}

	private void update() {
		DisplayObject dob = getDob();
		if (dob == null) return;
		MomentWeather w = getStageModel().getWeather();
		// clouds stays null when there is no weather or no sky, and that hides the clip.
		String clouds = w == null || w.sky == null ? null : w.sky.clouds.getValue();
		boolean visible = clouds != null && !"clear".equals(clouds) && !w.sky.isOvercast();
		dob.setVisible(visible);
		if (visible) {
			float[] ct = dob.requestColorTransform();
			// findColorTransform fills ct first. Its first three entries are then overwritten with
			// the RGB of the clouds light color; 0xFF8040 gives 1, about 0.5 and about 0.25.
			getStageModel().findColorTransform(ct, 2000, "light");
			int color = getStageModel().light.getCloudsLightColor();
			ct[0] = ((color >> 16) & 0xff) / 255f;
			ct[1] = ((color >> 8) & 0xff) / 255f;
			ct[2] = (color & 0xff) / 255f;
			dob.applyColorTransform();
		}
	}

	void tick(long deltaMs) {
		DisplayObject dob = getDob();
		if (dob == null || !dob.isVisible() || !isPlay()) return;
		float wind = getStageModel().getWindSpeed2d();
		if (Float.isNaN(wind)) return;
		float width = getLandscapeView().getLand().getWidth();
		// A wind of 2 over a 50 ms tick moves the clip by 0.3.
		float x = dob.getX() + wind * deltaMs * 0.003f;
		// Wraps x back into the range from -width to width; with a width of 1000, an x of 1010
		// becomes -990. The wrap is skipped when the land width is 0 or less.
		if (width > 0) {
			if (x > width) x -= 2 * width;
			if (x < -width) x += 2 * width;
		}
		dob.setX(x);
	}
}
