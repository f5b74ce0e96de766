/*
 * Builds men for a street life. Each man takes the context's actor scale before randomise, because
 * randomise multiplies his pace and height by it.
 */
package yo.lib.gl.town.street;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;
import yo.lib.gl.town.man.Man;

/**
 * Makes the men of a street life.
 */
public class ManFactory {
	private final LandscapeContext myContext;

	public ManFactory(LandscapeContext context) {
		myContext = context;
	}

	public Man createMan(String kind) {
		Man man = new Man(myContext);
		man.vectorScale = myContext.getActorScale();
		man.randomise();
		return man;
	}
}
