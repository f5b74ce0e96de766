/*
 * Reference-counted cache of PixelBuffers keyed by string: plain paths, "assets:"-prefixed asset
 * paths or "res:"-prefixed resource ids. Each requestBitmap call creates the entry if needed and
 * raises its count; each release lowers it, and at zero the entry's load task is cancelled, its
 * buffer released and the entry removed. BitmapLoadTask reports through onLoadTaskStart and
 * onLoadTaskFinish, so an entry also records the load in flight that later requests can join.
 * init() must run first, because getInstance() returns null until then.
 */
package rs.lib.cache;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;

import java.util.HashMap;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.RsSystemContext;

public class BitmapManager {
	private static BitmapManager instance;
	private Context context;
	private Map<String, Entry> entries = new HashMap<String, Entry>();

	public static void init(Context context) {
		instance = new BitmapManager(context);
	}

	private BitmapManager(Context context) {
		this.context = context;
	}

	/**
	 * Every call must be paired with a releaseBitmap2 for the same key. The result is null until a
	 * load has filled the entry.
	 */
	public synchronized PixelBuffer requestBitmap2(String path, boolean fromAssets) {
		String key = keyFor(path, fromAssets);
		Entry entry = entries.get(key);
		if (entry == null) {
			entry = new Entry();
			entries.put(key, entry);
		}
		entry.requestCount++;
		if (Logger.debugEnabled) Logger.logWithTag("BitmapManager", "requestBitmap(), path=" + path + ", counter=" + entry.requestCount);
		return entry.bitmap;
	}

	public synchronized PixelBuffer requestBitmap3(Context context, int resourceId) {
		String key = resourceKey(resourceId);
		Entry entry = entries.get(key);
		if (entry == null) {
			entry = new Entry();
			entries.put(key, entry);
		}
		entry.requestCount++;
		if (Logger.debugEnabled) Logger.logWithTag("BitmapManager", "requestBitmap(), resourceId=" + resourceId + ", counter=" + entry.requestCount);
		return entry.bitmap;
	}

	public synchronized PixelBuffer getBitmap(String path, boolean fromAssets) {
		String key = keyFor(path, fromAssets);
		Entry entry = entries.get(key);
		if (entry == null) return null;
		return entry.bitmap;
	}

	/**
	 * Unlike the path variant, this one throws if the cached buffer has already been released.
	 */
	public synchronized PixelBuffer getBitmap(Context context, int resourceId) {
		String key = resourceKey(resourceId);
		Entry entry = entries.get(key);
		if (entry == null) return null;
		if (entry.bitmap != null && entry.bitmap.isReleased()) {
			Crashlytics.setString("key", key);
			throw new IllegalStateException("PixelBuffer released");
		}
		return entry.bitmap;
	}

	public synchronized BitmapLoadTask getTask(String path, boolean fromAssets) {
		String key = keyFor(path, fromAssets);
		Entry entry = entries.get(key);
		if (entry == null) return null;
		return entry.task;
	}

	public synchronized BitmapLoadTask getTask(Context context, int resourceId) {
		String key = resourceKey(resourceId);
		Entry entry = entries.get(key);
		if (entry == null) return null;
		return entry.task;
	}

	/**
	 * The entry is expected to exist already, created by a requestBitmap call; without one, a
	 * failure is logged and the task is not recorded.
	 */
	synchronized void onLoadTaskStart(BitmapLoadTask task) {
		String key = task.getKey();
		Entry entry = entries.get(key);
		if (entry == null) {
			Logger.failWithStack(
				"BitmapManager.onLoadTaskStart(), task not found, path=" + task.getPath());
			return;
		}
		entry.task = task;
	}

	/**
	 * The task reference is cleared for any finish whose key has an entry; the buffer is kept only
	 * if the task was not cancelled, has no error, and returned a buffer that is non-null and not
	 * released.
	 */
	synchronized void onLoadTaskFinish(BitmapLoadTask task) {
		String key = task.getKey();
		Entry entry = entries.get(key);
		if (entry == null) return;
		PixelBuffer bitmap = task.getPixelBuffer();
		entry.task = null;
		if (task.isCancelled()) {
			return;
		}
		if (task.getError() != null) {
			return;
		}
		if (bitmap == null) {
			Crashlytics.setString("key", key);
			Crashlytics.logException(new IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"));
			return;
		}
		if (bitmap.isReleased()) {
			Crashlytics.setString("key", key);
			throw new IllegalStateException("bitmap is released");
		}
		entry.bitmap = bitmap;
	}

	public synchronized void releaseBitmap2(String path, boolean fromAssets) {
		String key = keyFor(path, fromAssets);
		this.releaseByKey(key);
	}

	public synchronized void releaseBitmap3(Context context, int resourceId) {
		String key = resourceKey(resourceId);
		this.releaseByKey(key);
	}

	private void releaseByKey(String key) {
		Entry entry = entries.get(key);
		if (entry == null) return;
		// A release with no outstanding request is logged and changes nothing, so extra releases
		// cannot drive the count below zero.
		if (entry.requestCount < 1) {
			Logger.logSevere("BitmapManager.releaseBitmap(), unexpected requestCount="
				+ entry.requestCount + ", key=" + key);
			return;
		}
		entry.requestCount--;
		if (Logger.debugEnabled) Logger.logWithTag("BitmapManager", "releaseBitmap(), key=" + key + ", counter=" + entry.requestCount);
		// For example, two requests followed by two releases reach zero on the second release,
		// which frees everything for the key.
		if (entry.requestCount == 0) {
			if (entry.task != null) {
				BitmapLoadTask task = entry.task;
				entry.task = null;
				// entry.task is cleared first, and the cancel is posted to run later on the
				// dispatcher rather than inside this synchronized call.
				RsSystemContext.getInstance().dispatcher.postLater(() -> cancelTask(task));
			}
			if (entry.bitmap != null) {
				boolean canceled = Logger.debugEnabled;
				entry.bitmap.release(key);
				if (Logger.debugEnabled) Logger.logWithTag("BitmapManager", "bitmap released " + entry.bitmap.getWidth() + "x" + entry.bitmap.getHeight()
					+ ", " + ((entry.bitmap.getWidth() * entry.bitmap.getHeight() * 4) / 1000 / 1000) + " MB"
					+ ", key=" + key);
				entry.bitmap = null;
			}

			// Removing the entry means the next request for this key starts again from a count of
			// zero and no bitmap.
			entries.remove(key);
		}
	}

	/**
	 * Returns Unit, via null, so it can be posted as a Kotlin function.
	 */
	private static Unit cancelTask(BitmapLoadTask task) {
			task.cancel();
			return null;
	}

	public String describeEntries() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Entry> entry : entries.entrySet()) {
			Entry e = entry.getValue();
			sb.append(entry.getKey() + "(" + e.requestCount + ") ");
		}
		return sb.toString();
	}

	public Context getContext() {
		return context;
	}

	public static BitmapManager getInstance() {
		return instance;
	}

	/**
	 * One cache slot: the load in flight, if any, the loaded buffer, and the number of unreleased
	 * requests.
	 */
	private static class Entry {
		public BitmapLoadTask task = null;
		public PixelBuffer bitmap = null;
		public int requestCount = 0;
	}

	/**
	 * E.g. keyFor("a.png", true) gives "assets:a.png", and keyFor("a.png", false) gives "a.png".
	 */
	public static String keyFor(String path, boolean fromAssets) {
		if (fromAssets) return "assets:" + path;
		return path;
	}

	public static String resourceKey(int resourceId) {
		return "res:" + resourceId;
	}

	public boolean hasEntries() {
		return entries.size() != 0;
	}
}
