package yo.lib.gl.town.car;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;

/**
 * A car of the town: Pobeda.
 */
public class Pobeda extends Car {

	public Pobeda(LandscapeContext context) {
		super(context);
		name = "Pobeda";
	}
}
