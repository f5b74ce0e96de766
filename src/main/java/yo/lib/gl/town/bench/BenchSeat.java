package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;

/**
 * A seat of a bench; man is who sits (or goes to sit) there.
 */
public class BenchSeat {
	public Man man;
	private final float myX;
	float sitTimeS = 0;

	public BenchSeat(float x) {
		myX = x;
	}

	public float getX() {
		return myX;
	}
}
