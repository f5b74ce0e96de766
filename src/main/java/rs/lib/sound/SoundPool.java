package rs.lib.sound;

import java.util.HashMap;

/**
 * Sounds of a scene by name; a Sound is shared per name, a SoundHandle is a fresh one-shot with
 * its own volume and pan.
 */
public class SoundPool {
	private SoundManager myManager;
	private final HashMap<String, Sound> mySounds = new HashMap<String, Sound>();

	public SoundPool(SoundManager manager) {
		myManager = manager;
	}

	public void dispose() {
		mySounds.clear();
		myManager = null;
	}

	public Sound getSound(String name) {
		Sound sound = mySounds.get(name);
		if (sound == null) {
			sound = new Sound(name);
			mySounds.put(name, sound);
		}
		return sound;
	}

	public SoundHandle obtain(String name) {
		return new SoundHandle(name);
	}

	public class Sound {
		public final String name;
		public float volume = 1;
		public float pan = 0;

		Sound(String name) {
			this.name = name;
		}

		/**
		 * Plays once the sound is loaded (at once when it is).
		 */
		public void play() {
			SoundManager manager = myManager;
			if (manager == null) return;
			int soundId = manager.load(name);
			manager.whenLoaded(soundId, () -> manager.play(soundId, volume, pan, 1, false));
		}
	}

	public class SoundHandle extends Sound {
		SoundHandle(String name) {
			super(name);
		}
	}
}
