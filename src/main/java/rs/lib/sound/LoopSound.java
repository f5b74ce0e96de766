package rs.lib.sound;

/**
 * A looped sound that plays while switched on; volume and pan apply to the running stream.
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

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		if (value) {
			myStreamId = myManager.play(myManager.load(myName), myVolume, myPan, priority, true);
		} else {
			myManager.stop(myStreamId);
			myStreamId = 0;
		}
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	public void setVolume(float value) {
		myVolume = value;
		myManager.setStreamVolume(myStreamId, myVolume, myPan);
	}

	public void setPan(float value) {
		myPan = value;
		myManager.setStreamVolume(myStreamId, myVolume, myPan);
	}
}
