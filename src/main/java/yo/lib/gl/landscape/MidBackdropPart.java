package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The middle backdrop: the roofs and trees between the far hills and the second line.
 */
public class MidBackdropPart extends StaticObjectPart {

	public MidBackdropPart() {
		super("midBackdrop", 800);
		snowInWinter = true;
	}
}
