/*
 * Shows a fixed landscape object and tints it for its distance using the stage model, recomputing
 * on attach and whenever the whole model or the light changes. When the content has a snow child,
 * that child is visible only in winter and gets a "snow" tint when shown or when snowAlways is
 * set, while the body gets the plain distance tint. Without a snow child, the whole object is
 * tinted with the "ground" property, or with "snow" when the snow flags apply.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.gl.display.Container;
import rs.lib.display.DisplayObject;
import rs.lib.util.RsUtil;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.climate.SeasonMap;

public class StaticObjectPart extends LandscapePart {
	public boolean interactive = false;
	public boolean snowAlways = false;
	public boolean snowInWinter = false;


	public StaticObjectPart(String name, float distance) {
		super(name);
		setDistance(distance);
	}
	
	@Override
	protected void doAttach() {
		if (myDob == null) {
			return;
		}
		if (myDob instanceof Container) {
			Container dob = (Container)myDob;
			dob.setInteractive(interactive);
		}
		doUpdate();
	}

	@Override
	protected void doDetach() {
		//override
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			doUpdate();
		}
	}
	
	protected void doUpdate() {
		String propertyName = "ground";
		// For example, snowInWinter during winter selects "snow"; this name is used only when no
		// snow child is found.
		if (snowAlways || (snowInWinter && RsUtil.equal(stageModel.getDay().getSeasonId(), SeasonMap.SEASON_WINTER))) {
			propertyName = "snow";
		}
		if (getContentContainer() != null) {
			DisplayObject snow = getContentContainer().getChildByName("snow_mc");
			if (snow == null) {
				snow = getContentContainer().getChildByName("snow");
			}
			if (snow != null) {
				DisplayObject ground = getContentContainer().getChildByName("body_mc");
				if (ground == null) ground = getContentContainer().getChildByName("body");
				boolean isWinter = SeasonMap.SEASON_WINTER.equals(stageModel.getDay().getSeasonId());
				snow.setVisible(isWinter);
				if (!snowAlways && !isWinter) {
					setDistanceColorTransform(ground, myDistance);
					return;
				}
				else {
					setDistanceColorTransform(snow, myDistance, "snow");
					setDistanceColorTransform(ground, myDistance);
					return;
				}
			}
		}
		float[] transform = myDob.requestColorTransform();
		stageModel.findColorTransform(transform, myDistance, propertyName);
		myDob.applyColorTransform();
	}

}
