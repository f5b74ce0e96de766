/*
 * Moves a bird flock across the sky on each ticker tick while the part is attached and playing.
 * When idle, a flight starts at random, but only in light and good weather. During a flight the
 * flock moves across and is hidden again once it is past the far edge.
 */
package yo.lib.gl.stage.landscape.parts;

import java.util.Random;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A flock of birds now and then crossing the sky over the land, in daylight and dry weather.
 */
public class BirdsPart extends LandscapePart {
	public String birdType = "pigeon";

	private final float myWidth;
	private float myVectorHeight = 200;
	private final Random myRandom = new Random();
	private boolean myIsFlying = false;
	private float myX;
	private int myDirection = 1;

	/**
	 * The listener is kept in a field so that doDetach removes the same instance doAttach added.
	 */
	private EventListener<Event> onTick = event -> tick(getStageModel().ticker.deltaMs);

	public BirdsPart(float width, String path, String anchor) {
		super(path, anchor);
		myWidth = width;
	}

	public void setVectorHeight(int value) {
		myVectorHeight = value;
	}

	@Override
	protected DisplayObject doCreateDob() {
		DisplayObjectContainer flock = new DisplayObjectContainer();
		flock.setVisible(false);
		return flock;
	}

	@Override
	protected void doAttach() {
		getStageModel().ticker.onTick.add(onTick);
	}

	@Override
	protected void doDetach() {
		getStageModel().ticker.onTick.remove(onTick);
	}

	private boolean isGoodWeather() {
		MomentWeather w = getStageModel().getWeather();
		// When no weather is known, the weather counts as good.
		if (w == null || w.sky == null) return true;
		return !w.sky.precipitation.have() && !w.sky.thunderstorm.have();
	}

	void tick(long deltaMs) {
		DisplayObject dob = getDob();
		if (dob == null || !isPlay()) return;
		float scale = getVectorScale();
		if (!myIsFlying) {
			if (getStageModel().light.isDarkForHuman() || !isGoodWeather()) return;
			// The start chance per tick is deltaMs/20000; for example, a 16 ms tick gives 0.0008,
			// which averages about one flight every 20 seconds.
			if (myRandom.nextFloat() > deltaMs / 20000f) return;
			myIsFlying = true;
			myDirection = myRandom.nextBoolean() ? 1 : -1;
			// The flock starts 20% of the width outside the edge it enters from; for width 1000
			// that is -200 or 1200.
			myX = myDirection > 0 ? -myWidth * 0.2f : myWidth * 1.2f;
			dob.setY(myVectorHeight * scale);
			// A scaleX of -1 mirrors the flock so it faces its direction of travel.
			dob.setScaleX(myDirection);
			dob.setVisible(true);
		}
		// The flock moves 0.05 units per ms (50 per second), so a 1500-unit crossing of width 1000
		// takes 30 seconds.
		myX += myDirection * deltaMs * 0.05f;
		dob.setX(myX * scale);
		// The 30% end margin lies beyond the 20% start margin, so a new flight is not ended on its
		// first tick.
		if (myX < -myWidth * 0.3f || myX > myWidth * 1.3f) {
			myIsFlying = false;
			dob.setVisible(false);
		}
	}
}
