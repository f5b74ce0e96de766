package yo.lib.gl.town.car;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;

/**
 * A car of the town: Mustang.
 */
public class Mustang extends Car {

	public Mustang(LandscapeContext context) {
		super(context);
		name = "Mustang";
	}
}
