package yo.lib.gl.houses;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The ground of the front line: the sidewalk and the road; snow lies on it in winter.
 */
public class GroundPart extends StaticObjectPart {

	public GroundPart() {
		super("ground", 245);
		snowInWinter = true;
	}
}
