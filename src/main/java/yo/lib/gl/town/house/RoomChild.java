package yo.lib.gl.town.house;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * A thing of a room shown on the house: a window or a door, found by name in the house picture.
 */
public abstract class RoomChild {
	public final Room room;
	public final String name;
	protected DisplayObject myDob;

	protected RoomChild(Room room, String name) {
		this.room = room;
		this.name = name;
	}

	void attach(DisplayObjectContainer houseContainer) {
		myDob = name == null ? null : houseContainer.getChildByName(name);
	}

	void detach() {
		myDob = null;
	}

	public DisplayObject getDob() {
		return myDob;
	}

	abstract void updateLight(boolean isLightOn, float[] dayColorTransform, float[] nightColorTransform, boolean isNight);
}
