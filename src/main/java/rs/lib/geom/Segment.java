/*
 * A mutable segment between two points, with its deltas, length and direction angle.
 */
package rs.lib.geom;

import rs.lib.display.PointD;

public class Segment {
	public PointD start;
	public PointD end;
	
	/**
	 * NaN coordinates become 0 only here; the setters store values as given.
	 */
	public Segment(float x0, float y0, float x1, float y1) {
		if(Float.isNaN(x0)) x0 = 0;
		if(Float.isNaN(y0)) y0 = 0;
		if(Float.isNaN(x1)) x1 = 0;
		if(Float.isNaN(y1)) y1 = 0;

		start = new PointD(x0, y0);
		end = new PointD(x1, y1);
	}
	
	public void setStart(float x, float y) {
		start.x = x;
		start.y = y;
	}
	
	public void setEnd(float x, float y) {
		end.x = x;
		end.y = y;
	}
	
	public float getDx() {
		return end.x - start.x;
	}
	
	public float getDy() {
		return end.y - start.y;
	}
	
	public float getLength() {
		float dx = getDx();
		float dy = getDy();
		return (float)Math.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * Returns degrees from -180 to 180 via atan2. For example, (0,0) to (0,1) gives 90, and a
	 * zero-length segment gives NaN because of 0/0.
	 */
	public float getAngle() {
		float dx = getDx();
		float dy = getDy();
		float length = getLength();
		return (float)(Math.atan2(dy / length, dx / length) * 180f / Math.PI);
	}
	
	public String toString() {
		return "start=" + start + ", end=" + end;
	}
}
