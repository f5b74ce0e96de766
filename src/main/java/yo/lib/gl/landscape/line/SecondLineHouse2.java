/*
 * Builds a house part with seven plain living rooms and an eighth living room that gets an extra
 * window w9 and the animated door.
 */
package yo.lib.gl.landscape.line;

import rs.lib.display.PointD;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;

public class SecondLineHouse2 extends SimpleHousePart {

	public SimpleDoor door;

	public SecondLineHouse2(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory rf = myHouse.getRoomFactory();
		rf.livingClassic("w1");
		rf.livingClassic("w2");
		rf.livingClassic("w3");
		rf.livingClassic("w4");
		rf.livingClassic("w5");
		rf.livingClassic("w6");
		rf.livingClassic("w7");
		
		Room room = rf.livingClassic("w8");
		rf.windowClassic(room, "w9");
		
		door = new SimpleDoor(room);
		door.openSoundName = "door_open-03";
		door.closeSoundName = "door_close-01";
		// The enter point is given in vector units and scaled; its enterRadius of 4 is half the
		// radius used by the church and attic house doors.
		door.enterScreenPoint = new PointD(1025 * getVectorScale(), 1049 * getVectorScale());
		door.enterRadius = 4;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}
	
}
