/*
 * Holds a polygon's flat x, y array, caches its bounding rectangle and passes point tests to
 * PolygonUtil.
 */
package rs.lib.geom;

import rs.lib.display.ClipRect;

/**
 * Polygon given as a flat array of x, y pairs.
 */
public class PointsBounds {
	public double[] points;
	private ClipRect bounds = null;
	
	public PointsBounds(double[] points) {
		this.points = points;
	}
	
	/**
	 * The bounds are computed once and cached, so later changes to points are not reflected. An
	 * empty array gives null, and an odd trailing value is ignored.
	 */
	public ClipRect getBounds() {
		if(bounds == null) {
			int len = (int)(points.length * 0.5f);
			for(int i = 0; i < len; i++) {
				double x = points[i * 2];
				double y = points[i * 2 + 1];
				
				if (bounds == null) {
					bounds = new ClipRect((float)x, (float)y, 0, 0);
				}
				else {
					// For {2,3, 0,5, 4,1} the rectangle goes (2,3,0,0), then (0,3,2,2), then
					// (0,1,4,4).
					if(x < bounds.x) {
						bounds.width += bounds.x - x;
						bounds.x = (float)x;
					}
					
					if(y < bounds.y) {
						bounds.height += bounds.y - y;
						bounds.y = (float)y;
					}
					
					if(x > bounds.x + bounds.width) {
						bounds.width = (float)(x - bounds.x);
					}
					
					if(y > bounds.y + bounds.height) {
						bounds.height = (float)(y - bounds.y);
					}
				}
			}
		}
		
		return bounds;
	}
	
	public boolean containsPoint(double x, double y) {
		return PolygonUtil.containsPoint(x, y, points);
	}
	
}
