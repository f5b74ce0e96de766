package yo.lib.gl.town;

import rs.lib.MathUtil;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.actor.Actor;

/**
 * Someone or something moving along a street of the town: x along the street, z its depth (the
 * y of its feet on the land), direction 1 to the left, 2 to the right, speed in pixels a second.
 */
public abstract class StreetActor extends Actor {
	public float vectorScale = 1;

	private int myDirection = 2;
	private float mySpeed = 0;

	protected StreetActor() {
		super(new DisplayObjectContainer());
	}

	public void setDirection(int direction) {
		myDirection = direction;
		getDob().setScaleX(MathUtil.directionToSign(direction) < 0 ? -vectorScale : vectorScale);
		getDob().setScaleY(vectorScale);
	}

	public int getDirection() {
		return myDirection;
	}

	public void setSpeed(float value) {
		mySpeed = value;
	}

	public float getSpeed() {
		return mySpeed;
	}

	@Override
	public void setZ(float value) {
		super.setZ(value);
		setY(value);
	}

	@Override
	public void tick(float dt) {
		if (mySpeed != 0) {
			setX(getX() + MathUtil.directionToSign(myDirection) * mySpeed * dt / 1000);
		}
	}
}
