package rs.lib.gl.ui.skin;

import rs.lib.display.ColoredMesh;

/**
 * A padded skin with a border frame of the given width; the corner radius is kept for the
 * drawing back end.
 */
public class FrameSkin extends PaddingSkin {
	public float borderWidth = 1;
	public float radius = 0;
	public int borderColor = 0xFFFFFF;
	private final ColoredMesh[] myBorders = new ColoredMesh[4];

	public FrameSkin() {
		super();
	}

	public void setBorderWidth(int value) {
		borderWidth = value;
		invalidate();
	}

	public void setRadius(float value) {
		radius = value;
		invalidate();
	}

	@Override
	protected void doLayout() {
		super.doLayout();
		for (int i = 0; i < 4; i++) {
			if (myBorders[i] == null) {
				myBorders[i] = new ColoredMesh();
				addChild(myBorders[i]);
			}
			myBorders[i].setColor(borderColor);
		}
		float b = borderWidth;
		place(myBorders[0], 0, 0, myWidth, b);
		place(myBorders[1], 0, myHeight - b, myWidth, b);
		place(myBorders[2], 0, 0, b, myHeight);
		place(myBorders[3], myWidth - b, 0, b, myHeight);
	}

	private static void place(ColoredMesh m, float x, float y, float w, float h) {
		m.setX(x);
		m.setY(y);
		m.setSize(w, h);
	}
}
