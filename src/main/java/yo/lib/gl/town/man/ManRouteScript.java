/*
 * Moves a man through a list of street locations as a Script, one target at a time. doStart either
 * snaps him to the first place and aims at the second, or, with startFromCurrentLocation, aims at
 * the first from where he stands. Each doTick steps him by his speed times the elapsed time, along
 * x first and then in z. The index moves on once both axes have arrived, and a NaN coordinate
 * counts as reached.
 */
package yo.lib.gl.town.man;

import java.util.ArrayList;

import rs.lib.script.Script;

import yo.lib.gl.town.street.StreetLocation;

/**
 * A man walks through the places of a route one after another: first along x, then across the
 * street to z. Unset coordinates keep his own.
 */
public class ManRouteScript extends Script {
	public boolean startFromCurrentLocation = false;

	private final Man myMan;
	private final ArrayList<StreetLocation> myRoute;
	private int myIndex = 0;

	public ManRouteScript(Man man, ArrayList<StreetLocation> route) {
		myMan = man;
		myRoute = route;
	}

	@Override
	protected void doStart() {
		myIndex = 0;
		if (!startFromCurrentLocation && !myRoute.isEmpty()) {
			myMan.selectStreetLocation(myRoute.get(0));
			myIndex = 1;
		}
		// An empty route, or a one-place route that was snapped to, finishes here without any
		// tick.
		if (myIndex >= myRoute.size()) finish();
	}

	@Override
	protected void doTick(long deltaMs) {
		if (myIndex >= myRoute.size()) {
			finish();
			return;
		}
		StreetLocation target = myRoute.get(myIndex);
		float step = Math.max(1, myMan.getSpeed()) * deltaMs / 1000f;
		boolean xDone = Float.isNaN(target.x) || moveX(target.x, step);
		// z waits for x, so he walks along the street before crossing it. E.g. from x 0 toward x
		// 100 at step 2, x arrives on the 50th tick and z starts moving in that same tick.
		boolean zDone = !xDone ? false : Float.isNaN(target.z) || moveZ(target.z, step);
		if (xDone && zDone) {
			myIndex++;
			if (myIndex >= myRoute.size()) finish();
		}
	}

	private boolean moveX(float x, float step) {
		float d = x - myMan.getX();
		if (Math.abs(d) <= step) {
			myMan.setX(x);
			return true;
		}
		myMan.setDirection(d < 0 ? 1 : 2);
		myMan.setX(myMan.getX() + Math.signum(d) * step);
		return false;
	}

	private boolean moveZ(float z, float step) {
		float d = z - myMan.getZ();
		if (Math.abs(d) <= step) {
			myMan.setZ(z);
			return true;
		}
		myMan.setZ(myMan.getZ() + Math.signum(d) * step);
		return false;
	}
}
