/*
 * Builds a house part with two attic rooms and one room that holds window w3 and an animated door.
 * It also adds a garland child at distance 310 with glow alpha 0.6 and style 2.
 */
package yo.lib.gl.landscape.line;

import rs.lib.display.PointD;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class ChurchHouse extends SimpleHousePart {

	public SimpleDoor door;

	public ChurchHouse(String name, float distance) {
		super(name, distance);
        GarlandPart garland = new GarlandPart("garland");
        garland.setDistance(310);
        garland.setGlowAlpha(0.6f);
        garland.setStyle(2);
        add(garland);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory rf = myHouse.getRoomFactory();
		rf.atticClassic("w1");
		rf.atticClassic("w2");

		Room room = new Room(myHouse, 1);
		room.addChild(new SimpleWindow(room, "w3"));
		door = new SimpleDoor(room);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-01";
		// The door's enter point is given in vector units and scaled to the current vector scale.
		door.enterScreenPoint = new PointD(169 * getVectorScale(), 1045 * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120);
		door.getController().setPivotAxis(2);
		room.addChild(door);
	}
	
}
