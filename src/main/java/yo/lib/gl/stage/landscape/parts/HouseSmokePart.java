package yo.lib.gl.stage.landscape.parts;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Smoke over a chimney; it drifts with the wind and rises only in the cold half of the year.
 */
public class HouseSmokePart extends LandscapePart {
	private final float myScale;
	private float myX;
	private float myY;

	public HouseSmokePart(float scale) {
		super("smoke");
		myScale = scale;
	}

	public void setLocation(float x, float y) {
		myX = x;
		myY = y;
	}

	@Override
	protected DisplayObject doCreateDob() {
		DisplayObjectContainer dob = new DisplayObjectContainer();
		dob.setX(myX * getVectorScale());
		dob.setY(myY * getVectorScale());
		dob.setScaleX(myScale);
		dob.setScaleY(myScale);
		return dob;
	}

	@Override
	protected void doAttach() {
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.day) {
			update();
		}
	}

	private void update() {
		DisplayObject dob = getDob();
		if (dob == null) return;
		String season = getStageModel().getDay().getSeasonId();
		dob.setVisible(!"summer".equals(season));
		float wind = getStageModel().getWindSpeed2d();
		// the smoke leans with the wind, up to 60 degrees in a gale
		dob.setRotation(Float.isNaN(wind) ? 0 : Math.max(-60, Math.min(60, wind * 6)));
	}
}
