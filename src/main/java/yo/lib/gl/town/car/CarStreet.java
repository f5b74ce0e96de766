package yo.lib.gl.town.car;

import yo.lib.gl.town.street.Lane;
import yo.lib.gl.town.street.Street;

/**
 * A street with car lanes: lanes[0] the far one, going left, lanes[1] the near one, going right.
 */
public class CarStreet extends Street {
	public Lane[] lanes;

	public CarStreet(String name, float z1, float z2) {
		super(name, z1, z2);
		float third = (z2 - z1) / 3;
		lanes = new Lane[] {new Lane(z1 + third, 1), new Lane(z2 - third, 2)};
	}
}
