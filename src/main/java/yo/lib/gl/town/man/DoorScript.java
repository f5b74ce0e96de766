/*
 * Plays one pass of a man through a house door as a Script. doStart puts an exiting man at the
 * door's screen point and sets the door controller to phase 1. Each doTick then moves him by his
 * speed times the elapsed time until he reaches his target. Going in, he walks along x to the
 * door, waits DOOR_MS, then is hidden and the door goes back to phase 0. Coming out, he moves in z
 * toward z2. direction has to be set before start.
 */
package yo.lib.gl.town.man;

import rs.lib.script.Script;

import yo.lib.gl.town.street.DoorLocation;

/**
 * A man passes a house door: direction 3 he walks to the door and goes in (and is gone),
 * direction 4 he comes out and steps down to depth z2.
 */
public class DoorScript extends Script {
	public static final int ENTER = 3;
	public static final int EXIT = 4;
	private static final long DOOR_MS = 600;

	public int direction = ENTER;
	public float z2 = Float.NaN;

	private final Man myMan;
	private final DoorLocation myLocation;
	private long myDoorTime = 0;

	public DoorScript(Man man, DoorLocation location) {
		myMan = man;
		myLocation = location;
	}

	@Override
	protected void doStart() {
		// The wait is cleared so a restarted script waits the full time again.
		myDoorTime = 0;
		if (direction == EXIT) {
			myMan.setX(myLocation.door.enterScreenPoint.x);
			myMan.setZ(myLocation.door.enterScreenPoint.y);
			myMan.setVisible(true);
			myLocation.door.getController().setPhase(1);
		}
	}

	@Override
	protected void doTick(long deltaMs) {
		// A speed below 1 is raised to 1 unit per second so he still arrives; e.g. speed 40 over a
		// 50 ms tick gives a step of 2.
		float step = Math.max(1, myMan.getSpeed()) * deltaMs / 1000f;
		if (direction == ENTER) {
			float d = myLocation.door.enterScreenPoint.x - myMan.getX();
			if (Math.abs(d) > step) {
				myMan.setDirection(d < 0 ? 1 : 2);
				myMan.setX(myMan.getX() + Math.signum(d) * step);
				return;
			}
			myLocation.door.getController().setPhase(1);
			// Only ticks spent at the door add to the wait; with 50 ms ticks that is 12 ticks
			// before he is hidden.
			myDoorTime += deltaMs;
			if (myDoorTime >= DOOR_MS) {
				myMan.setVisible(false);
				myLocation.door.getController().setPhase(0);
				finish();
			}
			return;
		}
		// A NaN z2 keeps him at the door's own depth, so the exit ends on the first tick that
		// reaches it.
		float target = Float.isNaN(z2) ? myLocation.door.enterScreenPoint.y : z2;
		float d = target - myMan.getZ();
		if (Math.abs(d) > step) {
			myMan.setZ(myMan.getZ() + Math.signum(d) * step);
			return;
		}
		myMan.setZ(target);
		myLocation.door.getController().setPhase(0);
		finish();
	}
}
