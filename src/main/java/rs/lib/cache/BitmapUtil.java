/*
 * Helpers for Android bitmaps: capturing a region of the current OpenGL framebuffer as an
 * ARGB_8888 Bitmap, and rotating a bitmap by a whole angle.
 */
package rs.lib.cache;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import rs.lib.Logger;
import rs.lib.android.device.DeviceInfo;
import rs.lib.util.Utils;

public class BitmapUtil {

	public static Bitmap captureScreen(int left, int top, int viewW, int viewH) {
		// Four bytes per RGBA pixel, e.g. a 100x50 region needs 20000 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(viewW * viewH * 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		GLES20.glReadPixels(left, top, viewW, viewH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

		// glReadPixels returns rows starting from the bottom, while a Bitmap expects the top row
		// first.
		flipVertically(buffer, viewW, viewH);

		Bitmap bitmap = Bitmap.createBitmap(viewW, viewH, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(buffer);
		buffer.clear();
		return bitmap;
	}

	private static void flipVertically(ByteBuffer buffer, int width, int height) {
		int stride = 4 * width;
		byte[] array = new byte[stride];
		// Row pairs are swapped from the outside in, over height / 2 passes; when the height is
		// odd, the middle row stays where it is.
		for (int i = 0; i < height / 2; i++) {
			buffer.get(array);
			System.arraycopy(buffer.array(), buffer.limit() - buffer.position(), buffer.array(), buffer.position() - stride, stride);
			System.arraycopy(array, 0, buffer.array(), buffer.limit() - buffer.position(), stride);
		}
		// Rewinding returns the position to zero, so the following copyPixelsFromBuffer reads from
		// the first byte.
		buffer.rewind();
	}

	public static Bitmap rotateBitmap2(Bitmap b, int orientation) {
		// With no rotation the same object is returned and nothing is recycled; otherwise the
		// caller must stop using b.
		if (orientation == 0) return b;
		Matrix matrix = new Matrix();
		matrix.setRotate(orientation);
		// A 90-degree rotation swaps the dimensions, e.g. 640x480 becomes 480x640.
		Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
		Logger.logDebug("rotateBitmap(), before recycle(), availableMb="
			+ DeviceInfo.getAvailableMemoryMb() + ", width=" + b.getWidth()
			+ ", height=" + b.getHeight());
		// createBitmap can return the input itself, and in that case it must not be recycled.
		if (b2 != b) b.recycle();
		Logger.logDebug("rotateBitmap(), after recycle(), availableMb=" + DeviceInfo.getAvailableMemoryMb());
		Utils.assertTrue(!b2.isRecycled(), "rotateBitmap: result is recycled!");
		if (b2.isRecycled()) {
			Logger.reportAssert("rotateBitmap: result is recycled!");
			return null;
		}
		return b2;
	}
}
