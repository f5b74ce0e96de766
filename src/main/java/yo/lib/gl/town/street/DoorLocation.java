package yo.lib.gl.town.street;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.Man;

/**
 * The place in front of a house door, where people come out into the street.
 */
public class DoorLocation extends StreetLocation {
	public Door door;
	public SpawnHandler spawnHandler;

	public interface SpawnHandler {
		void handleSpawn(DoorLocation location, Man man);
	}

	public void spawn(Man man) {
		if (spawnHandler != null) spawnHandler.handleSpawn(this, man);
	}
}
