/*
 * A street actor with a cat skeleton in the Profile armature, walking 25 pixels a second and
 * advancing its animation on each tick.
 */
package yo.lib.gl.town.cat;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;
import yo.lib.gl.town.StreetActor;

/**
 * A cat strolling the street.
 */
public class Cat extends StreetActor {
	private final LandscapeContext myContext;
	private final CatBody myBody = new CatBody();

	public Cat(LandscapeContext context) {
		myContext = context;
		name = "cat";
		myBody.selectArmature("Profile");
		setSpeed(25);
	}

	public CatBody getCatBody() {
		return myBody;
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		// dt is in milliseconds, but the body takes seconds.
		myBody.advanceTime(dt / 1000);
	}
}
