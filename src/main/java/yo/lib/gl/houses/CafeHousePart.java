/*
 * Builds a cafe house part with a garland and one room that holds two windows and a door. Each
 * time the rooms are added, the room's wake and sleep times are drawn from fixed ranges.
 */
package yo.lib.gl.houses;

import rs.lib.Vector2;
import rs.lib.display.PointD;
import rs.lib.util.RandomUtil;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.house.window.SimpleWindow;

public class CafeHousePart extends SimpleHousePart {
    private Room room;
    public SimpleDoor door;

    /**
     * These are the bounds passed to RandomUtil.random for the room's wake time; 7 + 1/6 is about
     * 7.167.
     */
    private static Vector2 wakeTime = new Vector2(6.75f, 7 + 1 / 6f);
    /**
     * These are the bounds for the sleep time, from 0 to 0.5.
     */
    private static Vector2 sleepTime = new Vector2(0.0f, 0.5f);

    public CafeHousePart(String name, float distance) {
        super(name, distance);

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
        Room x;
        // Unlike the other houses, this room is constructed directly rather than through the
        // house's room factory, and is then given random times.
        room = new Room(myHouse, 2);
        x = room;
        room.wakeTime = RandomUtil.random(wakeTime);
        room.sleepTime = RandomUtil.random(sleepTime);

        x.addChild(new SimpleWindow(x, "w1"));
        x.addChild(new SimpleWindow(x, "w2"));

        door = new SimpleDoor(x);
        door.openSoundName = "door_open-01";
        door.closeSoundName = "door_close-03";
        // The enter point is scaled by getVectorScale, as in the other houses; enterRadius is not
        // assigned here.
        door.enterScreenPoint = new PointD(683.0f * getVectorScale(), 1119.0f * getVectorScale());
        door.getController().setMaxAngle(120.f);
        door.getController().setPivotAxis(2);
        x.addChild(door);
    }
}
