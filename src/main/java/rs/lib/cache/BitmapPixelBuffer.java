/*
 * Holds a bitmap's pixels as raw bytes in a direct buffer in native byte order, filled from a
 * Bitmap, an asset or a file. The two load methods decode a stream into a Bitmap, copy it in
 * through copyFrom and recycle the decoded bitmap. I/O and decode failures are logged and leave
 * the buffer as it was. After release() getBuffer() returns null.
 */
package rs.lib.cache;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import rs.lib.Logger;

/**
 * RGBA bytes, 4 per pixel, in a native buffer that lives outside any Bitmap.
 */
public class BitmapPixelBuffer extends PixelBuffer {
	private ByteBuffer myBuffer;

	public static BitmapPixelBuffer create(int width, int height, String key) {
		BitmapPixelBuffer b = new BitmapPixelBuffer();
		b.width = width;
		b.height = height;
		// e.g. 256x128 gives 131072 bytes; the size is computed in int arithmetic.
		b.myBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		return b;
	}

	@Override
	boolean isReleased() {
		return released;
	}

	/**
	 * Copies an ARGB_8888 bitmap of the buffer's size; the bitmap stays with the caller.
	 */
	public void copyFrom(Bitmap bitmap) {
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			throw new IllegalArgumentException("size mismatch, buffer=" + width + "x" + height + ", bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight());
		}
		// Other configs are converted to a temporary ARGB_8888 copy so there are always 4 bytes
		// per pixel; only that copy is recycled, never the caller's bitmap.
		Bitmap source = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
		// clear() puts the position at 0 so the copy fills from the front, and rewind() returns it
		// to 0 for readers.
		myBuffer.clear();
		source.copyPixelsToBuffer(myBuffer);
		myBuffer.rewind();
		if (source != bitmap) source.recycle();
	}

	@Override
	public void loadFromAssets(AssetManager assetManager, String path) {
		try (InputStream is = assetManager.open(path)) {
			loadFromStream(is, path);
		}
		catch (IOException e) {
			Logger.logSevere("BitmapPixelBuffer.loadFromAssets(), path=" + path + ", e=" + e.getMessage());
		}
	}

	@Override
	public void loadFromFile(String path) {
		try (InputStream is = new java.io.FileInputStream(path)) {
			loadFromStream(is, path);
		}
		catch (IOException e) {
			Logger.logSevere("BitmapPixelBuffer.loadFromFile(), path=" + path + ", e=" + e.getMessage());
		}
	}

	private void loadFromStream(InputStream is, String path) {
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		// A stream that is not a decodable image gives null rather than an exception.
		if (bitmap == null) {
			Logger.logSevere("BitmapPixelBuffer, bitmap decode failed, path=" + path);
			return;
		}
		// An image of a different size makes copyFrom throw IllegalArgumentException, which the
		// callers' IOException handlers do not catch.
		copyFrom(bitmap);
		bitmap.recycle();
	}

	@Override
	public void release(String key) {
		released = true;
		myBuffer = null;
	}

	@Override
	public Buffer getBuffer() {
		return myBuffer;
	}
}
