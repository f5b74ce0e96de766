// Stand-in for the DragonBones runtime's Animation (served by no registry): the current clip, its
// time and whether it plays; nothing is drawn.
package dragonBones.animation;

public class Animation {
	private String myClip;
	private float myTime = 0;
	private boolean myIsPlaying = false;

	public void gotoAndPlay(String clip) {
		myClip = clip;
		myTime = 0;
		myIsPlaying = true;
	}

	public void gotoAndStop(String clip) {
		myClip = clip;
		myTime = 0;
		myIsPlaying = false;
	}

	public void advanceTime(float seconds) {
		myTime += seconds;
	}

	public String getClip() {
		return myClip;
	}

	public float getTime() {
		return myTime;
	}

	public boolean isPlaying() {
		return myIsPlaying;
	}
}
