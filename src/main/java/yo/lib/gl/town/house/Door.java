package yo.lib.gl.town.house;

import rs.lib.display.PointD;

import yo.lib.gl.town.man.Man;

/**
 * A door of a house: where people step in and out (enterScreenPoint, within enterRadius), the
 * sounds it makes and its swing.
 */
public class Door extends RoomChild {
	public String openSoundName;
	public String closeSoundName;
	public PointD enterScreenPoint = new PointD();
	public float enterRadius = 4;

	private final DoorController myController = new DoorController();

	public Door(Room room) {
		this(room, "door");
	}

	protected Door(Room room, String name) {
		super(room, name);
	}

	public DoorController getController() {
		return myController;
	}

	/**
	 * A man steps out of the door into the street.
	 */
	public void spawnMan(Man man) {
		myController.setPhase(1);
		man.setX(enterScreenPoint.x);
	}

	@Override
	void updateLight(boolean isLightOn, float[] dayColorTransform, float[] nightColorTransform, boolean isNight) {
		if (myDob == null) return;
		myDob.setColorTransform(isLightOn && isNight && myController.isOpen() ? nightColorTransform : dayColorTransform);
	}
}
