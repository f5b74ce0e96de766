/*
 * Keeps the rooms that register through the Room constructor. attach binds each room's windows and
 * doors to display objects of the same name in a container. updateLight then decides for each
 * room, from the hour, whether its light is on, and passes that to each of its children along with
 * both color transforms.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import rs.lib.display.DisplayObjectContainer;

/**
 * The rooms of a house and their windows and doors, lit by the time of day.
 */
public class House {
	private final ArrayList<Room> myRooms = new ArrayList<>();
	private final RoomFactory myRoomFactory = new RoomFactory(this);

	public RoomFactory getRoomFactory() {
		return myRoomFactory;
	}

	void addRoom(Room room) {
		myRooms.add(room);
	}

	public ArrayList<Room> getRooms() {
		return myRooms;
	}

	public void attach(DisplayObjectContainer container) {
		for (Room room : myRooms) {
			for (RoomChild child : room.getChildren()) {
				child.attach(container);
			}
		}
	}

	public void detach() {
		for (Room room : myRooms) {
			for (RoomChild child : room.getChildren()) {
				child.detach();
			}
		}
	}

	public void updateLight(float hour, float[] dayColorTransform, float[] nightColorTransform, boolean isNight) {
		for (Room room : myRooms) {
			boolean on = room.isLightOn(hour);
			for (RoomChild child : room.getChildren()) {
				child.updateLight(on, dayColorTransform, nightColorTransform, isNight);
			}
		}
	}
}
