package rs.lib.sound;

/**
 * A looped sound that plays while switched on; volume and pan apply to the running stream. The
 * stream starts once the sound is loaded, which may be after it is switched on.
 */
public class LoopSound {
	public int priority = 1;
	private final SoundManager myManager;
	private final String myName;
	private float myVolume = 1;
	private float myPan = 0;
	private boolean myIsPlay = false;
	private int myStreamId = 0;

	public LoopSound(SoundManager manager, String name) {
		myManager = manager;
		myName = name;
	}

	public synchronized void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (value) {
			int soundId = myManager.load(myName);
			myManager.whenLoaded(soundId, () -> startStream(soundId));
		} else {
			myManager.stop(myStreamId);
			myStreamId = 0;
		}
	}

	private synchronized void startStream(int soundId) {
		if (myIsPlay && myStreamId == 0) {
			myStreamId = myManager.play(soundId, myVolume, myPan, priority, true);
		}
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public synchronized void setVolume(float value) {
		myVolume = value;
		myManager.setStreamVolume(myStreamId, myVolume, myPan);
	}

	public synchronized void setPan(float value) {
		myPan = value;
		myManager.setStreamVolume(myStreamId, myVolume, myPan);
	}
}
