package rs.lib.geom;

public class PolygonUtil {
	/**
	 * Even-odd rule over a polygon given as x, y pairs; a point on the boundary may count either way.
	 */
	public static boolean containsPoint(double x, double y, double[] points) {
		int n = points.length / 2;
		boolean inside = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = points[i * 2], yi = points[i * 2 + 1];
			double xj = points[j * 2], yj = points[j * 2 + 1];
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}
}
