package yo.lib.gl.town.house;

/**
 * Window of a room: lit (night light color) while the room's light is on in the dark, else it
 * takes the day color of the house.
 */
public abstract class WindowBase extends RoomChild {

	protected WindowBase(Room room, String name) {
		super(room, name);
	}

	private boolean myIsLit = false;

	public boolean isLit() {
		return myIsLit;
	}

	@Override
	void updateLight(boolean isLightOn, float[] dayColorTransform, float[] nightColorTransform, boolean isNight) {
		myIsLit = isLightOn && isNight;
		if (myDob == null) return;
		myDob.setColorTransform(myIsLit ? nightColorTransform : dayColorTransform);
	}
}
