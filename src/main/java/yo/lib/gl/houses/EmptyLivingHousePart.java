/*
 * Builds a house part with smoke, a garland and a basket. Its rooms are two empty living rooms,
 * two classic living rooms and an attic, with the door hanging on living room w4.
 */
package yo.lib.gl.houses;

import rs.lib.display.PointD;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;

public class EmptyLivingHousePart extends SimpleHousePart {
	public SimpleDoor door;

	public EmptyLivingHousePart(String name, float distance) {
		super(name, distance);
		Landscape.addHouseSmokePart(this, 15, 17, distance);

		GarlandPart t = new GarlandPart("garland");
		t.setDistance(245.0f);
		t.period = 2000;
		t.offPhase = 0.1f;
		t.frameFraction = 0.5f;
		t.setStyle(1);
		add(t);
	}

	@Override
	protected void doAddRooms() {
		RoomFactory f = myHouse.getRoomFactory();
		// The rooms returned for the empty rooms and for w3 are not kept, because nothing attaches
		// to them.
		f.livingEmpty("w1");
		f.livingEmpty("w2");
		f.livingClassic("w3");
		Room x = f.livingClassic("w4");
		door = new SimpleDoor(x);
		door.openSoundName = "door_open-03";
		door.closeSoundName = "door_close-01";
		door.enterScreenPoint = new PointD(897.0f * getVectorScale(), 1105.0f * getVectorScale());
		// Men leaving the seat or returning to the door pick an x within 8 units on either side of
		// the enter point.
		door.enterRadius = 8;
		door.getController().setMaxAngle(120.f);
		door.getController().setPivotAxis(2);
		x.addChild(door);
		x = f.atticClassic("w5");

		// The basket is added in doAddRooms rather than in the constructor.
		add(new StaticObjectPart("basket", 245.0f));
	}

}
