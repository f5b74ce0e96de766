/*
 * A street actor that joins the landscape context when it is placed, moves at its preferred speed
 * once started, and removes itself after driving well past either end of the street.
 */
package yo.lib.gl.town.car;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;
import yo.lib.gl.town.StreetActor;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A car driving along its lane at its preferred speed (pixels a millisecond); it leaves the
 * street past either end of the land.
 */
public class Car extends StreetActor {
	protected final LandscapeContext myContext;
	private int myColor = 0xffffff;
	private float myPreferredSpeed = 0.1f;

	public Car(LandscapeContext context) {
		myContext = context;
		name = "car";
	}

	/**
	 * Paint of the body.
	 */
	@Override
	public void setColor(int color) {
		myColor = color;
		getDob().setColor(color);
	}

	public int getPaint() {
		return myColor;
	}

	public void setPreferredSpeed(float value) {
		myPreferredSpeed = value;
	}

	public float getPreferredSpeed() {
		return myPreferredSpeed;
	}

	public void setStreetLocation(StreetLocation location) {
		// The lane sets depth and direction first; an explicit x, z and a nonzero direction then
		// override them, with NaN and 0 meaning unset.
		if (location.lane != null) {
			setZ(location.lane.z);
			setDirection(location.lane.direction);
		}
		if (!Float.isNaN(location.x)) setX(location.x);
		if (!Float.isNaN(location.z)) setZ(location.z);
		if (location.direction != 0) setDirection(location.direction);
		// The car is added only while it has no parent.
		if (parent == null) myContext.addActor(this);
	}

	public void start() {
		// Converts pixels a millisecond to pixels a second: 0.1 gives 100.
		setSpeed(myPreferredSpeed * 1000);
		setPlay(true);
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		float width = myContext.getStreetWidth();
		// With width 500 the car is removed below -100 or above 600; a width of 0 or less never
		// removes it.
		if (width > 0 && (getX() < -width * 0.2f || getX() > width * 1.2f)) {
			myContext.removeActor(this);
		}
	}
}
