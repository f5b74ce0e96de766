/*
 * Animates one plane at a time across the land: the part listens to the stage ticker while
 * attached, and each tick either decides at random whether to launch a flight or moves the current
 * one. A launch picks a random distance, height and direction, which set the plane's speed, size
 * and starting edge. The fields myIsFlying, myX, mySpeed and myDirection carry a flight from tick
 * to tick. The plane is hidden again once it has passed the far edge.
 */
package yo.lib.gl.stage.landscape.parts.airplane;

import java.util.Random;

import rs.lib.FloatRange;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Airplanes crossing the sky high over the land, now and then, unless the sky is overcast.
 * yRange is where they fly (vector units), distanceRange how far away (meters): farther ones are
 * smaller and slower.
 */
public class AirplanesPart extends LandscapePart {
	public FloatRange yRange = new FloatRange(400, 700);
	public FloatRange distanceRange = new FloatRange(1000, 3000);

	private final Random myRandom = new Random();
	private boolean myIsFlying = false;
	private float myX;
	private float mySpeed;
	private int myDirection = 1;

	private EventListener<Event> onTick = event -> tick(getStageModel().ticker.deltaMs);

	public AirplanesPart() {
		super("airplanes");
	}

	@Override
	protected DisplayObject doCreateDob() {
		DisplayObjectContainer plane = new DisplayObjectContainer();
		plane.setVisible(false);
		return plane;
	}

	@Override
	protected void doAttach() {
		getStageModel().ticker.onTick.add(onTick);
	}

	@Override
	protected void doDetach() {
		getStageModel().ticker.onTick.remove(onTick);
	}

	void tick(long deltaMs) {
		DisplayObject dob = getDob();
		// No dob, or a paused part, means no motion and no launch.
		if (dob == null || !isPlay()) return;
		float width = getLandscapeView().getLand().getWidth();
		// The land must have a size before a start edge can be placed.
		if (width <= 0) return;
		if (!myIsFlying) {
			if (getStageModel().getWeather() != null && getStageModel().getWeather().sky != null
				&& getStageModel().getWeather().sky.isOvercast()) return;
			// Launch chance per tick is deltaMs/60000, about one flight per minute of play; a 100
			// ms tick gives 1/600.
			if (myRandom.nextFloat() > deltaMs / 60000f) return;
			float distance = distanceRange.min + myRandom.nextFloat() * (distanceRange.max - distanceRange.min);
			// Nearer means bigger and faster: 1000 m gives scale 1 and 0.06 px/ms, 3000 m gives
			// 1/3 and 0.02 px/ms.
			float scale = 1000 / distance;
			myDirection = myRandom.nextBoolean() ? 1 : -1;
			mySpeed = 0.06f * scale;
			// The plane starts 50 px outside the edge it enters from, and ends once 100 px past
			// either edge.
			myX = myDirection > 0 ? -50 : width + 50;
			// The height is picked in vector units and turned into pixels with getVectorScale.
			dob.setY((yRange.min + myRandom.nextFloat() * (yRange.max - yRange.min)) * getVectorScale());
			// A negative scaleX mirrors the plane when it flies left.
			dob.setScaleX(myDirection * scale);
			dob.setScaleY(scale);
			dob.setVisible(true);
			myIsFlying = true;
		}
		myX += myDirection * mySpeed * deltaMs;
		dob.setX(myX);
		if (myX < -100 || myX > width + 100) {
			myIsFlying = false;
			dob.setVisible(false);
		}
	}
}
