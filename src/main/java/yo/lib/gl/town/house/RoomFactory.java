/*
 * Each method builds a room in its house, which the Room constructor registers, with one named
 * window; the random bed times spread out when the windows light up and go dark.
 */
package yo.lib.gl.town.house;

import java.util.Random;

import yo.lib.gl.town.house.window.SimpleWindow;

/**
 * Builds the usual rooms of a house, each with one window, with bed times that differ a little
 * from room to room.
 */
public class RoomFactory {
	private final House myHouse;
	private final Random myRandom = new Random();

	public RoomFactory(House house) {
		myHouse = house;
	}

	public Room livingClassic(String windowName) {
		Room room = new Room(myHouse, 0);
		// Living rooms wake at 6 to 8 and sleep at 22 to 24.5.
		room.wakeTime = 6 + myRandom.nextFloat() * 2;
		room.sleepTime = 22 + myRandom.nextFloat() * 2.5f;
		room.addChild(new SimpleWindow(room, windowName));
		return room;
	}

	public Room atticClassic(String windowName) {
		Room room = new Room(myHouse, 0);
		// Attic rooms wake at 7 to 9 and sleep at 21 to 24.
		room.wakeTime = 7 + myRandom.nextFloat() * 2;
		room.sleepTime = 21 + myRandom.nextFloat() * 3;
		room.addChild(new SimpleWindow(room, windowName));
		return room;
	}

	public Room livingEmpty(String windowName) {
		// An empty room is never lit, whatever the hour.
		Room room = new Room(myHouse, Room.TYPE_EMPTY);
		room.addChild(new SimpleWindow(room, windowName));
		return room;
	}

	public SimpleWindow windowClassic(Room room, String windowName) {
		// Adds another window to an existing room, lit together with it.
		SimpleWindow window = new SimpleWindow(room, windowName);
		room.addChild(window);
		return window;
	}
}
