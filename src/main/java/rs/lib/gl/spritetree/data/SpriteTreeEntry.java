package rs.lib.gl.spritetree.data;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * One atlas region, a FlatBuffers table:
 * table SpriteTreeEntry { name:string; x:string; y:string; width:string; height:string;
 * frameWidth:string; frameHeight:string; frameX:string; frameY:string; }
 * Numbers are kept as decimal strings; frame size is empty for an untrimmed region; frameX and
 * frameY, where the region lies in its frame (its symbol's origin), are empty for 0.
 */
public final class SpriteTreeEntry extends Table {
	private static final int NAME = 4;
	private static final int X = 6;
	private static final int Y = 8;
	private static final int WIDTH = 10;
	private static final int HEIGHT = 12;
	private static final int FRAME_WIDTH = 14;
	private static final int FRAME_HEIGHT = 16;
	private static final int FRAME_X = 18;
	private static final int FRAME_Y = 20;

	public SpriteTreeEntry __assign(int i, ByteBuffer bb) {
		__reset(i, bb);
		return this;
	}

	private String string(int field) {
		int o = __offset(field);
		return o != 0 ? __string(o + bb_pos) : null;
	}

	public String getName() {
		return string(NAME);
	}

	public String getX() {
		return string(X);
	}

	public String getY() {
		return string(Y);
	}

	public String getWidth() {
		return string(WIDTH);
	}

	public String getHeight() {
		return string(HEIGHT);
	}

	public String getFrameWidth() {
		return string(FRAME_WIDTH);
	}

	public String getFrameHeight() {
		return string(FRAME_HEIGHT);
	}

	public String getFrameX() {
		return string(FRAME_X);
	}

	public String getFrameY() {
		return string(FRAME_Y);
	}

	/**
	 * Writes an entry; null strings are left out of the table.
	 */
	public static int create(FlatBufferBuilder b, String name, String x, String y, String width, String height, String frameWidth, String frameHeight, String frameX, String frameY) {
		String[] values = { name, x, y, width, height, frameWidth, frameHeight, frameX, frameY };
		int[] offsets = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			offsets[i] = values[i] == null ? 0 : b.createString(values[i]);
		}
		b.startTable(values.length);
		for (int i = values.length - 1; i >= 0; i--) {
			if (offsets[i] != 0) b.addOffset(i, offsets[i], 0);
		}
		return b.endTable();
	}
}
