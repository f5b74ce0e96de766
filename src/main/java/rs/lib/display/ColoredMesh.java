package rs.lib.display;

/**
 * An untextured quad: its size comes from the vertex positions, and each vertex has its own
 * colour and alpha.
 */
public class ColoredMesh extends Image {

	public ColoredMesh() {
		super(null);
		setSize(0, 0);
	}

	@Override
	public float getWidth() {
		if (myVertices == null) return 0;
		return Math.abs(myVertices[2] - myVertices[0]) * Math.abs(getScaleX());
	}

	@Override
	public float getHeight() {
		if (myVertices == null) return 0;
		return Math.abs(myVertices[7] - myVertices[1]) * Math.abs(getScaleY());
	}

	@Override
	public void setWidth(float value) {
		float height = myVertices == null ? 0 : myVertices[7];
		setSize(value, height);
	}

	@Override
	public void setHeight(float value) {
		float width = myVertices == null ? 0 : myVertices[2];
		setSize(width, value);
	}

	@Override
	public boolean hitTest(float x, float y) {
		if (myHitRect != null) return myHitRect.contains(x, y);
		if (myVertices == null) return false;
		return x > 0 && x < myVertices[2] && y > 0 && y < myVertices[7];
	}

	/**
	 * Colour of all four vertices, alpha kept per vertex.
	 */
	@Override
	public void setColor(int color) {
		myColor = color;
		for (int i = 0; i < 4; i++) {
			setVertexColor(i, color, myLights[i * 4 + 3]);
		}
	}

	public void setVertexColor(int vertex, int color, float alpha) {
		setVertexColor(vertex, color);
		myLights[vertex * 4 + 3] = alpha;
	}

	/**
	 * RGB only, the vertex becomes opaque.
	 */
	public void setVertexColor24(int vertex, int color) {
		setVertexColor(vertex, color & 0xFFFFFF, 1f);
	}

	public int getVertexColor(int vertex) {
		int index = vertex * 4;
		int r = Math.round(myLights[index] * 255);
		int g = Math.round(myLights[index + 1] * 255);
		int b = Math.round(myLights[index + 2] * 255);
		return (r << 16) | (g << 8) | b;
	}

	public float[] getVertices() {
		return myVertices;
	}
}
