package yo.lib.gl.town.house.window;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.WindowBase;

/**
 * A window of a room; it glows while the room's light is on in the dark.
 */
public class SimpleWindow extends WindowBase {

	public SimpleWindow(Room room, String name) {
		super(room, name);
	}
}
