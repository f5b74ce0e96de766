package yo.lib.gl.houses;

import yo.lib.gl.landscape.town.common.LandscapeContext;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.street.Street;

/**
 * The trees along the street of the front line; snow lies on them in winter.
 */
public class TreesPart extends StaticObjectPart {
	public Street street;
	private final LandscapeContext myContext;

	public TreesPart(LandscapeContext context) {
		super("trees", 245);
		myContext = context;
		snowInWinter = true;
	}
}
