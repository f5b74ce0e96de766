package rs.lib.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import rs.lib.Logger;

/**
 * Short sounds from one assets folder over android.media.SoundPool. A name without an extension
 * gets ".ogg"; each file is loaded once and kept until dispose(). A file that can not be opened
 * gives id 0 and plays silently. The pool loads a file in the background and plays it only once
 * loaded, so a play asked for before that waits for the load (whenLoaded).
 */
public class SoundManager {
	private static final int MAX_STREAMS = 8;

	private final Context myContext;
	private final String myDir;
	private android.media.SoundPool myPool;
	private final HashMap<String, Integer> mySoundIds = new HashMap<String, Integer>();
	private final HashSet<Integer> myLoadedIds = new HashSet<Integer>();
	private final HashMap<Integer, ArrayList<Runnable>> myWaitingPlays = new HashMap<Integer, ArrayList<Runnable>>();
	private float myVolume = 1;

	public SoundManager(Context context, String dir) {
		myContext = context;
		myDir = dir;
		AudioAttributes attributes = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_GAME)
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.build();
		myPool = new android.media.SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attributes).build();
		myPool.setOnLoadCompleteListener((pool, soundId, status) -> onLoadComplete(soundId, status == 0));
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
	 * Runs the play at once when the sound is loaded, else once its load completes; never for a
	 * sound that can not be loaded.
	 */
	public synchronized void whenLoaded(int soundId, Runnable play) {
		if (myLoadedIds.contains(soundId)) {
			play.run();
		} else if (soundId != 0) {
			myWaitingPlays.computeIfAbsent(soundId, id -> new ArrayList<Runnable>()).add(play);
		}
	}

	private void onLoadComplete(int soundId, boolean success) {
		ArrayList<Runnable> plays;
		synchronized (this) {
			if (success) myLoadedIds.add(soundId);
			plays = myWaitingPlays.remove(soundId);
		}
		if (plays == null || !success) return;
		for (Runnable play : plays) {
			play.run();
		}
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
