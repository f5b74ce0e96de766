package stubs.device;

import android.media.SoundPool;

import java.io.FileDescriptor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's sound decoder under Robolectric (robolectric.properties names it):
 * Robolectric's sound pool loads sounds by path or resource only, and one loaded from a file
 * descriptor (an asset, as the app loads its sounds) gets id 0 there, so it never plays. Here such
 * a file gets the next id, as a device's pool gives it once the file is read; the plays are
 * Robolectric's (silent), and counted.
 */
@Implements(SoundPool.class)
public class ShadowSoundPool extends org.robolectric.shadows.ShadowSoundPool {
	private static final AtomicInteger ourNextId = new AtomicInteger();
	private static final AtomicInteger ourPlayCount = new AtomicInteger();

	@Implementation
	protected int _load(FileDescriptor fd, long offset, long length, int priority) {
		return fd.valid() && length > 0 ? ourNextId.incrementAndGet() : 0;
	}

	@Override
	@Implementation
	protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
		ourPlayCount.incrementAndGet();
		return super._play(soundId, leftVolume, rightVolume, priority, loop, rate, playerIId);
	}

	/** Sounds played since the process started. */
	public static int playCount() {
		return ourPlayCount.get();
	}
}
