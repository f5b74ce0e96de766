package yo.lib.gl.town.house;

/**
 * Swing of a door leaf: how far it opens (degrees) and around which axis (1 left edge, 2 right
 * edge). Phase goes from 0 (shut) to 1 (open as far as it goes).
 */
public class DoorController {
	private float myMaxAngle = 90;
	private int myPivotAxis = 1;
	private float myPhase = 0;

	public void setMaxAngle(float value) {
		myMaxAngle = value;
	}

	public float getMaxAngle() {
		return myMaxAngle;
	}

	public void setPivotAxis(int value) {
		myPivotAxis = value;
	}

	public int getPivotAxis() {
		return myPivotAxis;
	}

	public void setPhase(float value) {
		myPhase = Math.max(0, Math.min(1, value));
	}

	public float getPhase() {
		return myPhase;
	}

	public float getAngle() {
		return myPhase * myMaxAngle * (myPivotAxis == 2 ? -1 : 1);
	}

	public boolean isOpen() {
		return myPhase > 0;
	}
}
