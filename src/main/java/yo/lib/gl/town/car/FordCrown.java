package yo.lib.gl.town.car;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;

/**
 * A sedan; as a police car it has a beacon that flashes while on.
 */
public class FordCrown extends Car {
	private static final float BEACON_PERIOD_S = 0.5f;

	public boolean police = false;
	private boolean myIsBeaconOn = false;
	private float myBeaconTime = 0;

	public FordCrown(LandscapeContext context) {
		super(context);
		name = "FordCrown";
	}

	public void setBeaconOn(boolean value) {
		myIsBeaconOn = value && police;
		myBeaconTime = 0;
	}

	public boolean isBeaconOn() {
		return myIsBeaconOn;
	}

	/**
	 * Which of the two beacon lamps is lit now: 0 or 1, -1 when off.
	 */
	public int getBeaconPhase() {
		if (!myIsBeaconOn) return -1;
		return ((int) (myBeaconTime / BEACON_PERIOD_S)) % 2;
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		if (myIsBeaconOn) myBeaconTime += dt / 1000;
	}
}
