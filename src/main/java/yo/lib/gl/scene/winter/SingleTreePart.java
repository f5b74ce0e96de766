package yo.lib.gl.scene.winter;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The lone tree in the field; snow lies on it in winter.
 */
public class SingleTreePart extends StaticObjectPart {

	public SingleTreePart(String path) {
		super(path, 500);
		snowInWinter = true;
	}
}
