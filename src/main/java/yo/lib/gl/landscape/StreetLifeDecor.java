package yo.lib.gl.landscape;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * Little things of the street life in front: the fence, the mailbox and the fire hydrant.
 */
public class StreetLifeDecor extends LandscapePart {

	public StreetLifeDecor() {
		super(null);
		StaticObjectPart fence = new StaticObjectPart("fence", 240);
		fence.snowInWinter = true;
		add(fence);
		add(new StaticObjectPart("mailbox", 240));
		add(new StaticObjectPart("hydrant", 240));
	}
}
