/*
 * A motorbike whose name is set to "Harley"; everything else comes from Motorbike.
 */
package yo.lib.gl.town.motorbike;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;

/**
 * A big cruiser motorbike.
 */
public class Harley extends Motorbike {

	public Harley(LandscapeContext context) {
		super(context);
		name = "Harley";
	}
}
