package yo.lib.gl.town.street;

/**
 * Makes a thing look farther as it stands deeper on the street: its scale at a depth.
 */
public class ZProjector {
	public final float nearZ;
	public final float farZ;
	public final float farScale;

	public ZProjector(float nearZ, float farZ, float farScale) {
		this.nearZ = nearZ;
		this.farZ = farZ;
		this.farScale = farScale;
	}

	public float findScale(float z) {
		if (nearZ == farZ) return 1;
		float p = (nearZ - z) / (nearZ - farZ);
		p = Math.max(0, Math.min(1, p));
		return 1 + p * (farScale - 1);
	}
}
