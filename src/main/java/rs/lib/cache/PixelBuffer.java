/*
 * Base for a sized, releasable block of pixels that can be filled from an asset or a file and
 * exposed as an NIO Buffer. Static helpers keep a count and a list of keys for live allocations,
 * changed only through posts to the dispatcher.
 */
package rs.lib.cache;

import android.content.res.AssetManager;

import kotlin.Unit;

import java.nio.Buffer;
import java.util.ArrayList;

import rs.lib.RsSystemContext;

abstract public class PixelBuffer {
	abstract boolean isReleased();

	protected int width;
	protected int height;
	/**
	 * Subclasses own this flag; the cache code reads it through isReleased() to refuse buffers
	 * that are already freed.
	 */
	protected boolean released;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	abstract public void loadFromAssets(AssetManager assetManager, String path);

	abstract public void release(String key);

	abstract public void loadFromFile(String path);

	abstract public Buffer getBuffer();

	private static long pixelBufferCount;
	private static ArrayList<String> trackedKeys = new ArrayList<String>();

	/**
	 * The change is posted to the dispatcher, so the count and key list are updated in dispatcher
	 * order, not at once.
	 */
	public static void trackAllocation(String key) {
		(RsSystemContext.getInstance().dispatcher).post(() -> addTracked(key));
	}

	private static Unit addTracked(String key) {
		pixelBufferCount++;
		trackedKeys.add(key);
		return null;
	}

	public static void untrackAllocation(String key) {
		(RsSystemContext.getInstance().dispatcher).post(() -> removeTracked(key));
	}

	private static Unit removeTracked(String key) {
		pixelBufferCount--;
		// The list can hold the same key more than once; remove drops only its first occurrence,
		// e.g. two allocations under "res:42" and one untrack leave one entry.
		trackedKeys.remove(key);
		return null;
	}

	public static String describeTracked() {
		StringBuffer str = new StringBuffer();
		// Lists one tracked key per line.
		for (String k : trackedKeys) {
			str.append(k);
			str.append("\n");
		}
		return str.toString();
	}

	public static long getTrackedCount() {
		return pixelBufferCount;
	}
}
