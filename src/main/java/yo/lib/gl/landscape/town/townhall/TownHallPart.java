package yo.lib.gl.landscape.town.townhall;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

/**
 * The town hall: the offices are lit on working hours, the clock face ("clock") all night.
 */
public class TownHallPart extends SimpleHousePart {

	public TownHallPart(String name) {
		super(name, 310);
	}

	@Override
	protected void doAddRooms() {
		for (int i = 1; i <= 3; i++) {
			Room room = new Room(myHouse, Room.TYPE_SHOP);
			room.wakeTime = 8;
			room.sleepTime = 18;
			room.addChild(new SimpleWindow(room, "w" + i));
		}
		Room clock = new Room(myHouse, Room.TYPE_HALL);
		clock.wakeTime = 0;
		clock.sleepTime = 24;
		clock.addChild(new SimpleWindow(clock, "clock"));
	}
}
