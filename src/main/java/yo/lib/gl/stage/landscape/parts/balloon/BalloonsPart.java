/*
 * Sends up one balloon at a time: while attached the part listens to the stage ticker, and each
 * idle tick may launch a balloon, either by chance in flying weather or at once after a "fiesta"
 * event. A launched balloon starts at ground level at a random x, rises at a fixed rate, drifts
 * with the on-screen wind, and is hidden once well above the top. The fiesta flag set by
 * doSpecialEvent is used up by the next launch. If it arrives during a flight, it waits until that
 * flight ends.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import java.util.Random;

import rs.lib.FloatRange;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Hot air balloons rising from the ground on calm, dry days, at a distance within zRange
 * (meters): a farther balloon is smaller.
 */
public class BalloonsPart extends LandscapePart {
	public FloatRange zRange = new FloatRange(300, 1000);

	/**
	 * NaN means no ground level has been set; tick then starts balloons at the land's height.
	 */
	private float myGroundLevel = Float.NaN;
	private final Random myRandom = new Random();
	private boolean myIsFlying = false;
	private boolean myIsFiesta = false;
	private float myY;

	private EventListener<Event> onTick = event -> tick(getStageModel().ticker.deltaMs);

	public BalloonsPart(String path, String anchor) {
		super(path, anchor);
	}

	/**
	 * Where balloons start, in pixels of the land.
	 */
	public void setGroundLevel(float value) {
		myGroundLevel = value;
	}

	@Override
	protected DisplayObject doCreateDob() {
		DisplayObjectContainer balloon = new DisplayObjectContainer();
		balloon.addChild(getYoStage().getTextureController().landscapeShareTask.getSpriteTree().createDisplayObject("Balloon"));
		balloon.setVisible(false);
		return balloon;
	}

	@Override
	protected void doAttach() {
		getStageModel().ticker.onTick.add(onTick);
	}

	@Override
	protected void doDetach() {
		getStageModel().ticker.onTick.remove(onTick);
	}

	/**
	 * "fiesta" (the Surprises dialog) sends a balloon up at the next tick, whatever the weather.
	 */
	@Override
	protected boolean doSpecialEvent(String e) {
		if (!"fiesta".equals(e)) return false;
		myIsFiesta = true;
		return true;
	}

	/**
	 * False while the weather is unknown. The Float.isNaN test lets an unknown wind pass, since
	 * NaN < 5 is false.
	 */
	public boolean isFlyingWeather() {
		MomentWeather w = getStageModel().getWeather();
		if (w == null || w.sky == null) return false;
		float wind = Math.abs(getStageModel().getWindSpeed2d());
		return !w.sky.precipitation.have() && !w.sky.thunderstorm.have() && !w.sky.isOvercast()
			&& (Float.isNaN(wind) || wind < 5) && !getStageModel().light.isDarkForHuman();
	}

	void tick(long deltaMs) {
		DisplayObject dob = getDob();
		if (dob == null || !isPlay()) return;
		if (!myIsFlying) {
			// A fiesta skips both the weather test and the chance. Otherwise the chance per tick
			// is deltaMs/90000, about one balloon per 1.5 minutes of flying weather.
			if (!myIsFiesta && (!isFlyingWeather() || myRandom.nextFloat() > deltaMs / 90000f)) return;
			myIsFiesta = false;
			float z = zRange.min + myRandom.nextFloat() * (zRange.max - zRange.min);
			// Farther is smaller: 300 m gives scale 1, 1000 m gives 0.3.
			float scale = 300 / z;
			float ground = Float.isNaN(myGroundLevel) ? getLandscapeView().getLand().getHeight() : myGroundLevel;
			myY = ground;
			dob.setX(myRandom.nextFloat() * getLandscapeView().getLand().getWidth());
			dob.setScaleX(scale);
			dob.setScaleY(scale);
			dob.setVisible(true);
			myIsFlying = true;
		}
		// The balloon rises 0.01 px/ms (10 px/s) whatever its scale.
		myY -= deltaMs * 0.01f;
		float wind = getStageModel().getWindSpeed2d();
		// It drifts with the signed wind, positive to the right; 4 m/s over 100 ms moves it 0.8
		// px. With no wind known it does not drift.
		if (!Float.isNaN(wind)) dob.setX(dob.getX() + wind * deltaMs * 0.002f);
		dob.setY(myY);
		// Once 200 px above the top it is hidden, and the next tick may launch another.
		if (myY < -200) {
			myIsFlying = false;
			dob.setVisible(false);
		}
	}
}
