/*
 * Moves a Horse display object, which the part owns from its constructor, over a HorseWalkingArea.
 * Each tick advances the horse's track stack. Only after browse(), and while playing, does the
 * horse wander. When idle it may pick a random target x in the area and start walking, then moves
 * a fixed step per tick until it reaches the target and starts grazing. Area values are vector
 * units, turned into pixels with getVectorScale.
 */
package yo.lib.gl.stage.landscape.parts.horse;

import java.util.Random;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * A horse wandering over its walking area: it grazes, then walks a while to a new place.
 */
public class WalkingHorsePart extends LandscapePart {
	private static final float WALK_SPEED = 0.02f;

	private final int myRole;
	private final HorseWalkingArea myArea;
	private final Random myRandom = new Random();
	private Horse myHorse;
	private boolean myIsBrowsing = false;
	/**
	 * NaN while the horse stands; otherwise the walk target in vector units.
	 */
	private float myTargetX = Float.NaN;

	private EventListener<Event> onTick = event -> tick(getStageModel().ticker.deltaMs);

	public WalkingHorsePart(int role, HorseWalkingArea area) {
		super("horse");
		myRole = role;
		myArea = area;
		myHorse = new Horse(null);
		myHorse.setX(area.minX);
		myHorse.setY(area.y);
	}

	public int getRole() {
		return myRole;
	}

	public Horse getHorse() {
		return myHorse;
	}

	@Override
	protected DisplayObject doCreateDob() {
		return myHorse;
	}

	@Override
	protected void doAttach() {
		getStageModel().ticker.onTick.add(onTick);
	}

	@Override
	protected void doDetach() {
		getStageModel().ticker.onTick.remove(onTick);
	}

	/**
	 * Lets the horse wander on its own from where it stands.
	 */
	public void browse() {
		myIsBrowsing = true;
	}

	void tick(long deltaMs) {
		// The current animation advances even before browse() and while paused.
		myHorse.getTrackStack().advance(deltaMs);
		if (!myIsBrowsing || !isPlay()) return;
		float scale = getVectorScale();
		if (Float.isNaN(myTargetX)) {
			// The chance to start a walk per idle tick is deltaMs/8000, about once per 8 s.
			if (myRandom.nextFloat() < deltaMs / 8000f) {
				myTargetX = myArea.minX + myRandom.nextFloat() * (myArea.maxX - myArea.minX);
				// The target is scaled to pixels before it is compared with the horse's pixel x.
				myHorse.setDirection(myTargetX * scale < myHorse.getX() ? Horse.DIRECTION_LEFT : Horse.DIRECTION_RIGHT);
				myHorse.getTrackStack().clear();
				myHorse.getTrackStack().addTrack("walk_left");
			}
			return;
		}
		float x = myHorse.getX();
		float target = myTargetX * scale;
		// e.g. at scale 2 and 100 ms the step is 0.02 × 100 × 2 = 4 px.
		float step = WALK_SPEED * deltaMs * scale;
		// Snapping when within one step keeps the horse from overshooting back and forth around
		// the target.
		if (Math.abs(target - x) <= step) {
			myHorse.setX(target);
			myTargetX = Float.NaN;
			myHorse.getTrackStack().clear();
			myHorse.getTrackStack().addTrack("graze_left");
			return;
		}
		myHorse.setX(x + Math.signum(target - x) * step);
	}
}
