package yo.lib.gl.town.street;

/**
 * A lane of a car street: its depth (z) and the way it goes (1 left, 2 right).
 */
public class Lane {
	public final float z;
	public final int direction;

	public Lane(float z, int direction) {
		this.z = z;
		this.direction = direction;
	}
}
