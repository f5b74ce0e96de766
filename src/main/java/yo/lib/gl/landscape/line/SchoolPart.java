package yo.lib.gl.landscape.line;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

/**
 * The school: its classrooms are lit on dark school mornings and afternoons, never at night.
 */
public class SchoolPart extends SimpleHousePart {

	public SchoolPart(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAddRooms() {
		for (int i = 1; i <= 4; i++) {
			Room room = new Room(myHouse, Room.TYPE_SHOP);
			room.wakeTime = 7.5f;
			room.sleepTime = 16;
			room.addChild(new SimpleWindow(room, "w" + i));
		}
	}
}
