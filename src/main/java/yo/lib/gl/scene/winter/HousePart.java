package yo.lib.gl.scene.winter;

import rs.lib.display.DisplayObject;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The house of the winter scene; its windows ("windows" child) light up when it gets dark.
 */
public class HousePart extends StaticObjectPart {
	public static float parallaxDistance = 350;

	public HousePart(String path) {
		super(path, parallaxDistance);
		snowInWinter = true;
	}

	@Override
	protected void doUpdate() {
		super.doUpdate();
		if (getContentContainer() == null) return;
		DisplayObject windows = getContentContainer().getChildByName("windows");
		if (windows == null) return;
		boolean dark = getStageModel().light.isDarkForHuman();
		windows.setVisible(dark);
		if (dark) {
			setDistanceColorTransform(windows, myDistance, "light");
		}
	}
}
