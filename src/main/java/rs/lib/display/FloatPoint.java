/*
 * Holds a mutable pair of x and y offsets, both zero by default.
 */
package rs.lib.display;

public class FloatPoint {
	
	public float offsetX;
	public float offsetY;
	
	public FloatPoint() {
		offsetX = 0;
		offsetY = 0;
	}
	
	public FloatPoint(float x_, float y_) {
		offsetX = x_;
		offsetY = y_;
	}
	
}
