package yo.lib.gl.animals.horse;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.display.HorseSource;
import rs.lib.gl.spritetree.Atlas;

/**
 * A horse (or a cow, by its source) on the land: where it stands, which way it looks, its size
 * and the animations it plays.
 */
public class Horse extends DisplayObjectContainer {
	public static final int DIRECTION_LEFT = 1;
	public static final int DIRECTION_RIGHT = 2;

	private final HorseSource mySource;
	private final TrackStack myTrackStack = new TrackStack();
	private int myDirection = DIRECTION_LEFT;
	private float myScale = 1;

	public Horse(HorseSource source) {
		mySource = source;
		name = "horse";
	}

	/**
	 * role: 0 for horses, 1 for cows.
	 */
	public static HorseSource createHorseSource(int role, Atlas atlas) {
		return new HorseSource(atlas);
	}

	public HorseSource getSource() {
		return mySource;
	}

	public TrackStack getTrackStack() {
		return myTrackStack;
	}

	public void setDirection(int direction) {
		myDirection = direction;
		setScaleX(direction == DIRECTION_RIGHT ? -myScale : myScale);
	}

	public int getDirection() {
		return myDirection;
	}

	public void setScale(float scale) {
		myScale = scale;
		setScaleX(myDirection == DIRECTION_RIGHT ? -scale : scale);
		setScaleY(scale);
	}

	public float getScale() {
		return myScale;
	}
}
