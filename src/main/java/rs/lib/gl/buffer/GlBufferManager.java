package rs.lib.gl.buffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import rs.lib.display.Stage;

/**
 * Pool of native float buffers for vertex data, kept per stage and reused between frames.
 */
public class GlBufferManager {
	private Stage myStage;
	private ArrayList<FloatBuffer> myFree = new ArrayList<FloatBuffer>();

	public GlBufferManager(Stage stage) {
		myStage = stage;
	}

	public void dispose() {
		myFree.clear();
		myFree = null;
		myStage = null;
	}

	/**
	 * A free buffer of at least the given capacity, or a new one.
	 */
	public FloatBuffer obtain(int floatCount) {
		for (int i = 0; i < myFree.size(); i++) {
			FloatBuffer b = myFree.get(i);
			if (b.capacity() >= floatCount) {
				myFree.remove(i);
				b.clear();
				return b;
			}
		}
		return ByteBuffer.allocateDirect(floatCount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public void release(FloatBuffer buffer) {
		if (myFree != null) myFree.add(buffer);
	}

	public int getFreeCount() {
		return myFree.size();
	}
}
