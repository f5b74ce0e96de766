/*
 * A car with one driver as a child of its container. randomise picks a body color from a fixed
 * list and a preferred speed. selectDriver swaps the previous driver out.
 */
package yo.lib.gl.town.motorbike;

import java.util.Random;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.man.Man;

/**
 * A motorbike with its driver sitting on it.
 */
public class Motorbike extends Car {
	private static final int[] COLORS = {0x202020, 0x8a1c1c, 0x1c3f8a, 0xb0b0b0};
	private final Random myRandom = new Random();
	private Man myDriver;

	public Motorbike(LandscapeContext context) {
		super(context);
		name = "motorbike";
	}

	public void randomise() {
		setColor(COLORS[myRandom.nextInt(COLORS.length)]);
		// The preferred speed falls between 0.15 and 0.25.
		setPreferredSpeed(0.15f + 0.1f * myRandom.nextFloat());
	}

	public void selectDriver(Man driver) {
		// The old driver leaves the container first, so only one man rides; passing null just
		// removes him.
		if (myDriver != null) getContainer().removeChild(myDriver);
		myDriver = driver;
		if (driver != null) {
			driver.setX(0);
			driver.setY(0);
			getContainer().addChild(driver);
		}
	}

	public Man getDriver() {
		return myDriver;
	}
}
