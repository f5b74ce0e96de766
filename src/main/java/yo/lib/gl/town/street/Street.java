package yo.lib.gl.town.street;

/**
 * A street of the town between depths z1 (far edge) and z2 (near edge).
 */
public class Street {
	public String name;
	public float z1;
	public float z2;

	public Street(String name, float z1, float z2) {
		this.name = name;
		this.z1 = z1;
		this.z2 = z2;
	}

	public float randomiseZ() {
		return z1 + (float) Math.random() * (z2 - z1);
	}
}
