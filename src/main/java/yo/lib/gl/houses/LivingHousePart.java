/*
 * Builds a house part with chimney smoke and five classic living rooms. Room w4 is created last,
 * after w5, so that the door can attach to it.
 */
package yo.lib.gl.houses;

import rs.lib.display.PointD;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;

public class LivingHousePart extends SimpleHousePart {
	public SimpleDoor door;

	public LivingHousePart(String name, float distance) {
		super(name, distance);
        Landscape.addHouseSmokePart(this, 100, 5, distance);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		f.livingClassic("w1");
		f.livingClassic("w2");
		f.livingClassic("w3");
		f.livingClassic("w5");
		Room x = f.livingClassic("w4");
		door = new SimpleDoor(x);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-02";
		// The enter point is at 57 and 1100 in unscaled vector units. Men walking to the door
		// spread up to 8 units on either side of it.
		door.enterScreenPoint = new PointD(57.0f * getVectorScale(), 1100.0f * getVectorScale());
		door.enterRadius = 8;
		door.getController().setMaxAngle(120.f);
		door.getController().setPivotAxis(2);
		x.addChild(door);
	}
}
