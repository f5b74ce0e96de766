package stubs.device;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's sound decoder under Robolectric (robolectric.properties names it):
 * Robolectric's sound pool loads sounds by path or resource only, and one loaded from a file
 * descriptor (an asset, as the app loads its sounds) gets id 0 there, so it never plays. Here such
 * a file gets the next id and, as on a device, is read in the background: it plays only once its
 * load is complete, which the pool's load listener hears on the looper of the thread that set it
 * (the main looper for a thread without one). The plays are Robolectric's (silent), and counted.
 */
@Implements(SoundPool.class)
public class ShadowSoundPool extends org.robolectric.shadows.ShadowSoundPool {
	private static final AtomicInteger ourNextId = new AtomicInteger();
	private static final AtomicInteger ourPlayCount = new AtomicInteger();
	private static final Set<Integer> ourLoopedIds = ConcurrentHashMap.newKeySet();

	@RealObject
	private SoundPool myPool;
	private final Set<Integer> myLoading = ConcurrentHashMap.newKeySet();
	private volatile SoundPool.OnLoadCompleteListener myListener;
	private volatile Handler myHandler = new Handler(Looper.getMainLooper());

	@Override
	@Implementation
	protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
		super.setOnLoadCompleteListener(listener);
		myListener = listener;
		myHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	}

	@Implementation
	protected int _load(FileDescriptor fd, long offset, long length, int priority) {
		if (!fd.valid() || length <= 0) return 0;
		int id = ourNextId.incrementAndGet();
		myLoading.add(id);
		myHandler.post(() -> {
			myLoading.remove(id);
			SoundPool.OnLoadCompleteListener listener = myListener;
			if (listener != null) listener.onLoadComplete(myPool, id, 0);
		});
		return id;
	}

	@Override
	@Implementation
	protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
		// a sound still loading does not play (stream 0)
		if (myLoading.contains(soundId)) return 0;
		ourPlayCount.incrementAndGet();
		if (loop == -1) ourLoopedIds.add(soundId);
		return super._play(soundId, leftVolume, rightVolume, priority, loop, rate, playerIId);
	}

	/** Sounds played since the process started. */
	public static int playCount() {
		return ourPlayCount.get();
	}

	/** Whether the sound has been played in a loop since the process started. */
	public static boolean wasLooped(int soundId) {
		return ourLoopedIds.contains(soundId);
	}
}
