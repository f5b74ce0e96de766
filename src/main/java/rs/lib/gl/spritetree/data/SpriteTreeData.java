package rs.lib.gl.spritetree.data;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The region table of an atlas .bin file, a FlatBuffers root table:
 * table SpriteTreeData { entries:[SpriteTreeEntry]; } root_type SpriteTreeData;
 */
public final class SpriteTreeData extends Table {
	private static final int ENTRIES = 4;

	public static Table parse(ByteBuffer bb) {
		bb.order(ByteOrder.LITTLE_ENDIAN);
		SpriteTreeData data = new SpriteTreeData();
		data.__reset(bb.getInt(bb.position()) + bb.position(), bb);
		return data;
	}

	public int count() {
		int o = __offset(ENTRIES);
		return o != 0 ? __vector_len(o) : 0;
	}

	public SpriteTreeEntry get(int i) {
		int o = __offset(ENTRIES);
		return new SpriteTreeEntry().__assign(__indirect(__vector(o) + i * 4), bb);
	}

	/**
	 * Finishes a buffer from entry offsets made with SpriteTreeEntry.create().
	 */
	public static ByteBuffer finish(FlatBufferBuilder b, int[] entries) {
		b.startVector(4, entries.length, 4);
		for (int i = entries.length - 1; i >= 0; i--) {
			b.addOffset(entries[i]);
		}
		int vector = b.endVector();
		b.startTable(1);
		b.addOffset(0, vector, 0);
		int root = b.endTable();
		b.finish(root);
		return b.dataBuffer();
	}
}
