/*
 * Builds a house part with chimney smoke and a garland, then fills it with two attic rooms and
 * five classic living rooms. The door hangs on the last living room, w10.
 */
package yo.lib.gl.houses;

import rs.lib.display.PointD;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomFactory;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class AtticHousePart extends SimpleHousePart {
	public SimpleDoor door;

	public AtticHousePart(String name, float distance) {
		super(name, distance);
        Landscape.addHouseSmokePart(this, 130, 0, distance);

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
		// The room that each factory call returns is kept in x only so that the next window or
		// door can attach to it. Room w1 gets an extra window, w2.
		Room x = f.atticClassic("w1");
		x.addChild(new SimpleWindow(x, "w2"));
		x = f.atticClassic("w3");
		x = f.livingClassic("w4");
		x = f.livingClassic("w5");
		x = f.livingClassic("w6");
		f.windowClassic(x, "w7");
		x = f.livingClassic("w8");
		f.windowClassic(x, "w9");
		x = f.livingClassic("w10");
		door = new SimpleDoor(x);
		door.openSoundName = "door_open-02";
		door.closeSoundName = "door_close-01";
		// The enter point is scaled by getVectorScale, so 315 and 1103 are in unscaled vector
		// units.
		door.enterScreenPoint = new PointD(315.f * getVectorScale(), 1103.f * getVectorScale());
		// With a radius of zero, BenchDoorController's random spread of twice this radius around
		// the enter x collapses, so every man uses exactly the enter x.
		door.enterRadius = 0;
		door.getController().setMaxAngle(120.f);
		door.getController().setPivotAxis(2);
		x.addChild(door);
	}

}
