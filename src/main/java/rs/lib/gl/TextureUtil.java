package rs.lib.gl;

import android.graphics.Bitmap;

import rs.lib.cache.BitmapPixelBuffer;

public class TextureUtil {

	/**
	 * Copies the bitmap's pixels; the bitmap can be recycled afterwards.
	 */
	public static BitmapPixelBuffer createPixelBuffer(Bitmap bitmap, String key) {
		BitmapPixelBuffer buffer = BitmapPixelBuffer.create(bitmap.getWidth(), bitmap.getHeight(), key);
		buffer.copyFrom(bitmap);
		return buffer;
	}

	public static BitmapPixelBuffer toPixelBuffer(Bitmap bitmap, String key) {
		return createPixelBuffer(bitmap, key);
	}
}
