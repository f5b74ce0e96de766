package rs.lib.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;

import java.io.IOException;
import java.util.HashMap;

import rs.lib.Logger;

/**
 * Short sounds from one assets folder over android.media.SoundPool. A name without an extension
 * gets ".ogg"; each file is loaded once and kept until dispose(). A file that can not be opened
 * gives id 0 and plays silently.
 */
public class SoundManager {
	private static final int MAX_STREAMS = 8;

	private final Context myContext;
	private final String myDir;
	private android.media.SoundPool myPool;
	private final HashMap<String, Integer> mySoundIds = new HashMap<String, Integer>();
	private float myVolume = 1;

	public SoundManager(Context context, String dir) {
		myContext = context;
		myDir = dir;
		AudioAttributes attributes = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_GAME)
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.build();
		myPool = new android.media.SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attributes).build();
	}

	public void dispose() {
		if (myPool == null) return;
		myPool.release();
		myPool = null;
		mySoundIds.clear();
	}

	public boolean isDisposed() {
		return myPool == null;
	}

	public String resolvePath(String name) {
		String path = name.lastIndexOf('.') > name.lastIndexOf('/') ? name : name + ".ogg";
		return myDir == null || myDir.length() == 0 ? path : myDir + "/" + path;
	}

	/**
	 * The pool id of the sound, loading it on first use.
	 */
	public synchronized int load(String name) {
		Integer id = mySoundIds.get(name);
		if (id != null) return id;
		int soundId = 0;
		if (myPool != null) {
			String path = resolvePath(name);
			try (AssetFileDescriptor fd = myContext.getAssets().openFd(path)) {
				soundId = myPool.load(fd, 1);
			}
			catch (IOException e) {
				Logger.logDebug("SoundManager, sound missing, path=" + path);
			}
		}
		mySoundIds.put(name, soundId);
		return soundId;
	}

	/**
	 * pan -1 is left, 1 right; returns the stream id, 0 when nothing plays.
	 */
	public int play(int soundId, float volume, float pan, int priority, boolean loop) {
		if (myPool == null || soundId == 0) return 0;
		float v = Math.max(0, Math.min(1, volume * myVolume));
		float p = Math.max(-1, Math.min(1, pan));
		float left = v * Math.min(1, 1 - p);
		float right = v * Math.min(1, 1 + p);
		return myPool.play(soundId, left, right, priority, loop ? -1 : 0, 1f);
	}

	public void setStreamVolume(int streamId, float volume, float pan) {
		if (myPool == null || streamId == 0) return;
		float v = Math.max(0, Math.min(1, volume * myVolume));
		float p = Math.max(-1, Math.min(1, pan));
		myPool.setVolume(streamId, v * Math.min(1, 1 - p), v * Math.min(1, 1 + p));
	}

	public void stop(int streamId) {
		if (myPool == null || streamId == 0) return;
		myPool.stop(streamId);
	}

	public void setVolume(float value) {
		myVolume = value;
	}

	public float getVolume() {
		return myVolume;
	}
}
