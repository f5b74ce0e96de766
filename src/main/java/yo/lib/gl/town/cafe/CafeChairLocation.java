package yo.lib.gl.town.cafe;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A chair of the street cafe; a man may sit in it.
 */
public class CafeChairLocation extends StreetLocation {
	public Man man;

	public CafeChairLocation(float x, float z, int direction) {
		this.x = x;
		this.z = z;
		this.direction = direction;
	}

	public boolean isFree() {
		return man == null;
	}
}
