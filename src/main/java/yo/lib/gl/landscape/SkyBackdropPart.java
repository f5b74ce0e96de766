package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * Haze over the horizon of the town, far away, in the color of the air.
 */
public class SkyBackdropPart extends StaticObjectPart {

	public SkyBackdropPart() {
		super("skyBackdrop", 10000);
	}
}
