package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The far hills and town outskirts behind the streets.
 */
public class FarBackdropPart extends StaticObjectPart {

	public FarBackdropPart() {
		super("farBackdrop", 3000);
		snowInWinter = true;
	}
}
