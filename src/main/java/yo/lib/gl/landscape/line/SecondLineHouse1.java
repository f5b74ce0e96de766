/*
 * Builds the rooms of this second-line house through the house's room factory: four living rooms,
 * an attic on "w4", and a door hung on the last living room ("w5"). The public door field stays
 * null until doAddRooms has run.
 */
package yo.lib.gl.landscape.line;

import rs.lib.display.PointD;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;

/**
 * House 1 of the second line, behind the street.
 */
public class SecondLineHouse1 extends SimpleHousePart {
	public SimpleDoor door;

	public SecondLineHouse1(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory rf = myHouse.getRoomFactory();
		rf.livingClassic("w1");
		rf.livingClassic("w2");
		rf.livingClassic("w3");
		rf.atticClassic("w4");
		Room room = rf.livingClassic("w5");

		door = new SimpleDoor(room);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		// The enter point is given in vector units and scaled to land pixels, so it follows the
		// view's vector scale; at scale 2 it becomes (440, 2100).
		door.enterScreenPoint = new PointD(220 * getVectorScale(), 1050 * getVectorScale());
		door.enterRadius = 4;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}
}
