package yo.lib.gl.town.car;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;

/**
 * The yellow school bus; it drives slower than the cars.
 */
public class SchoolBus extends Car {

	public SchoolBus(LandscapeContext context) {
		super(context);
		name = "SchoolBus";
		setPreferredSpeed(0.06f);
	}
}
