package yo.lib.gl.houses;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * Street furniture of the front line: lamps, hydrants, mailboxes.
 */
public class PropsPart extends StaticObjectPart {

	public PropsPart() {
		super("props", 245);
		snowInWinter = true;
	}
}
