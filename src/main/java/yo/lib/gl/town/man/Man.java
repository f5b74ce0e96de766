package yo.lib.gl.town.man;

import java.util.Random;

import rs.lib.script.Script;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;
import yo.lib.gl.town.StreetActor;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.street.ZProjector;

/**
 * A man of the town: he walks the streets by scripts (routes, doors, benches).
 */
public class Man extends StreetActor {
	public static final float WALK_SPEED = 40;

	public boolean canBeBig = true;
	public boolean canSitFront = true;
	public boolean profileProjection = false;
	public String role = NewMan.WALKER;

	private final LandscapeContext myStreetLife;
	private final ManBody myBody = new ManBody();
	private final Random myRandom = new Random();
	private Script myScript;
	private ZProjector myProjector;

	public Man(LandscapeContext streetLife) {
		myStreetLife = streetLife;
		name = "man";
		myBody.selectArmature("Profile");
	}

	public LandscapeContext getStreetLife() {
		return myStreetLife;
	}

	public ManBody getBody() {
		return myBody;
	}

	public ManBody getManBody() {
		return myBody;
	}

	public void setProjector(ZProjector projector) {
		myProjector = projector;
	}

	public ZProjector getProjector() {
		return myProjector;
	}

	/**
	 * Picks a walking pace and a height; a big man is up to a fifth taller.
	 */
	public void randomise() {
		setSpeed(WALK_SPEED * vectorScale * (0.8f + 0.4f * myRandom.nextFloat()));
		float size = canBeBig ? 1 + 0.2f * myRandom.nextFloat() : 1;
		getDob().setScaleY(vectorScale * size);
	}

	public void selectStreetLocation(StreetLocation location) {
		if (!Float.isNaN(location.x)) setX(location.x);
		if (!Float.isNaN(location.z)) setZ(location.z);
		if (location.direction != 0) setDirection(location.direction);
	}

	/**
	 * Runs a script for this man, cancelling the one he runs now.
	 */
	public void runScript(Script script) {
		if (myScript != null && myScript.isRunning()) {
			myScript.cancel();
		}
		myScript = script;
		script.start();
	}

	public Script getScript() {
		return myScript;
	}

	@Override
	public void tick(float dt) {
		if (myScript != null && myScript.isRunning()) {
			myScript.tick((long) dt);
		}
		myBody.advanceTime(dt / 1000);
	}
}
