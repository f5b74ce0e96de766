package rs.lib.display;

/**
 * Axis-aligned rectangle; frameWidth and frameHeight hold the untrimmed size of an atlas region
 * (-1 when the region is not trimmed), frameX and frameY where the region lies in that frame.
 */
public class ClipRect {
	public float x;
	public float y;
	public float width;
	public float height;
	public int frameWidth = -1;
	public int frameHeight = -1;
	public int frameX = 0;
	public int frameY = 0;

	public ClipRect() {
	}

	public ClipRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public boolean contains(float px, float py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	public float getArea() {
		if (width <= 0 || height <= 0) return 0;
		return width * height;
	}

	/**
	 * Returns the overlap as a new rect; rects that do not overlap give a rect of zero size.
	 */
	public ClipRect intersect(ClipRect r) {
		float l = Math.max(x, r.x);
		float t = Math.max(y, r.y);
		float right = Math.min(x + width, r.x + r.width);
		float b = Math.min(y + height, r.y + r.height);
		return new ClipRect(l, t, Math.max(0, right - l), Math.max(0, b - t));
	}

	public ClipRect copy() {
		ClipRect r = new ClipRect(x, y, width, height);
		r.frameWidth = frameWidth;
		r.frameHeight = frameHeight;
		r.frameX = frameX;
		r.frameY = frameY;
		return r;
	}

	@Override
	public String toString() {
		return "x=" + x + ", y=" + y + ", width=" + width + ", height=" + height;
	}
}
