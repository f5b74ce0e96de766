package yo.lib.gl.town.house;

import rs.lib.display.DisplayObject;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A house of the town whose windows light up in the evening, room by room. Subclasses add the
 * rooms (doAddRooms) and may light more of the house (doUpdateLight).
 */
public abstract class SimpleHousePart extends LandscapePart {
	protected House myHouse = new House();
	private final float[] myDayColorTransform = new float[8];
	private final float[] myNightColorTransform = new float[8];

	public SimpleHousePart(String path, float distance) {
		super(path);
		setDistance(distance);
		wantContainer = true;
	}

	@Override
	protected void doInit() {
		doAddRooms();
	}

	protected void doAddRooms() {
	}

	@Override
	protected void doAttach() {
		if (getContentContainer() != null) {
			myHouse.attach(getContentContainer());
		}
		updateLight();
	}

	@Override
	protected void doDetach() {
		myHouse.detach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light || delta.day) {
			updateLight();
		}
	}

	protected void updateLight() {
		if (!myIsAttached) return;
		stageModel.findColorTransform(myDayColorTransform, myDistance);
		stageModel.findColorTransform(myNightColorTransform, myDistance, "light");
		boolean isNight = stageModel.light.isDarkForHuman();
		long localTime = stageModel.momentModel.moment.getLocalTime();
		float hour = (localTime % 86400000L + 86400000L) % 86400000L / 3600000f;
		myHouse.updateLight(hour, myDayColorTransform, myNightColorTransform, isNight);
		if (myDob != null) {
			myDob.setColorTransform(myDayColorTransform);
		}
		doUpdateLight(myDayColorTransform, myNightColorTransform, isNight);
	}

	protected void doUpdateLight(float[] dayColorTransform, float[] nightColorTransform, boolean isNight) {
	}

	/**
	 * A neon sign: it glows at night and takes the day color by day.
	 */
	protected void updateNeonLight(DisplayObject dob, float[] dayColorTransform, float[] nightColorTransform, boolean isNight) {
		if (dob == null) return;
		dob.setColorTransform(isNight ? nightColorTransform : dayColorTransform);
	}

	public House getHouse() {
		return myHouse;
	}
}
