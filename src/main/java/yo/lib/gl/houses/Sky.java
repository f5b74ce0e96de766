package yo.lib.gl.houses;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The strip of sky seen between the houses of the front line.
 */
public class Sky extends StaticObjectPart {

	public Sky() {
		super("sky", 2000);
		snowInWinter = false;
	}
}
