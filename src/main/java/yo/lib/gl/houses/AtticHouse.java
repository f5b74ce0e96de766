/*
 * Builds the rooms of a house part: two attic rooms and four living rooms from the room factory,
 * some of them given an extra window, plus one separate room that holds an animated door with open
 * and close sounds.
 */
package yo.lib.gl.houses;

import rs.lib.display.PointD;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class AtticHouse extends SimpleHousePart {
	public SimpleDoor door;

	public AtticHouse(String id, float distance) {
		super(id, distance);
		
	}

	@Override
	protected void doAddRooms() {
		RoomFactory rf = myHouse.getRoomFactory();

		Room atticRoom = rf.atticClassic("w1");
		atticRoom.addChild(new SimpleWindow(atticRoom, "w2"));
		
		rf.atticClassic("w3");
		rf.windowClassic(rf.livingClassic("w4"), "w5");
		rf.windowClassic(rf.livingClassic("w6"), "w7");
		rf.livingClassic("w8");
		rf.livingClassic("w9");
		
		Room doorRoom = new Room(myHouse, 1);
		
		door = new SimpleDoor(doorRoom);
		door.openSoundName = "door_open-01";
		door.closeSoundName = "door_close-01";
		// The enter point is given in vector units and multiplied by the part's vector scale, so
		// it stays on the door at any scale.
		door.enterScreenPoint = new PointD(1103 * getVectorScale(), 1103 * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		doorRoom.addChild(door);
	}
}
