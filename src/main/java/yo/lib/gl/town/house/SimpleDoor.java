package yo.lib.gl.town.house;

/**
 * The plain door of a room, named "door" in the house picture.
 */
public class SimpleDoor extends Door {

	public SimpleDoor(Room room) {
		super(room, "door");
	}
}
