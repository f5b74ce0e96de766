/*
 * A street actor with a dog skeleton; until randomise() is called it has speed 0 and the default
 * coat.
 */
package yo.lib.gl.town.dog;

import java.util.Random;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;
import yo.lib.gl.town.StreetActor;

/**
 * A dog walking with its owner, or alone.
 */
public class Dog extends StreetActor {
	private static final int[] COLORS = {0x8b5a2b, 0x222222, 0xd8c39a, 0xffffff};
	private final LandscapeContext myContext;
	private final DogBody myBody = new DogBody();
	private final Random myRandom = new Random();

	public Dog(LandscapeContext context) {
		myContext = context;
		name = "dog";
		myBody.selectArmature("Profile");
	}

	public DogBody getDogBody() {
		return myBody;
	}

	public void randomise() {
		// Picks one of four coats and uses the same value to tint the display object; the speed
		// becomes 30 to 50 pixels a second.
		myBody.color = COLORS[myRandom.nextInt(COLORS.length)];
		getDob().setColor(myBody.color);
		setSpeed(30 + 20 * myRandom.nextFloat());
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		// The body takes seconds, while dt is in milliseconds.
		myBody.advanceTime(dt / 1000);
	}
}
