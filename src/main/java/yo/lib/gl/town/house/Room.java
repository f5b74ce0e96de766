package yo.lib.gl.town.house;

import java.util.ArrayList;

/**
 * A room of a house: its windows and doors, and when its light is on (from wakeTime to
 * sleepTime, local hours; sleepTime past midnight is fine).
 * Type: 1 a hall (light on all evening), 2 a shop or cafe, 3 an empty room (never lit), other
 * values a living room.
 */
public class Room {
	public static final int TYPE_HALL = 1;
	public static final int TYPE_SHOP = 2;
	public static final int TYPE_EMPTY = 3;

	public final House house;
	public final int type;
	public float wakeTime = 7;
	public float sleepTime = 23;
	private final ArrayList<RoomChild> myChildren = new ArrayList<>();

	public Room(House house, int type) {
		this.house = house;
		this.type = type;
		house.addRoom(this);
	}

	public void addChild(RoomChild child) {
		myChildren.add(child);
	}

	public ArrayList<RoomChild> getChildren() {
		return myChildren;
	}

	public boolean isLightOn(float hour) {
		if (type == TYPE_EMPTY) return false;
		if (wakeTime <= sleepTime) return hour >= wakeTime && hour < sleepTime;
		return hour >= wakeTime || hour < sleepTime;
	}
}
