/*
 * Places a gate location on the town controller's street, at its door's enter x and the street's
 * z1. Entering men are scripted by that controller's script factory, and no exit script is built.
 */
package yo.lib.gl.houses;

import rs.lib.script.Script;
import yo.lib.gl.town.house.SimpleDoor;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Street;

public class TownGateLocation extends GateLocation {
    private TownGateController controller;

    public TownGateLocation(TownGateController c, String id) {
        controller = c;
        this.id = id;
        SimpleDoor door = c.part.door;
        Street w = c.street;
        road = w;
        // x follows the door's enter point, so the gate lines up with where men reach the door.
        x = door.enterScreenPoint.x;
        this.z = w.z1;
    }

    @Override
    public Script createEnterScript(Man man) {
        return controller.scriptFactory.createManScript(man);
    }

    @Override
    public Script createExitScript(Man man, float startX2) {
        return null;
    }
}
