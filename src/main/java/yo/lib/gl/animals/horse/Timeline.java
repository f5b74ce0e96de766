package yo.lib.gl.animals.horse;

/**
 * Frames of one animation track, played at a fixed rate.
 */
public class Timeline {
	public static final float FPS = 24;

	private final int myFrameCount;
	private float myFrame = 0;

	public Timeline(int frameCount) {
		myFrameCount = Math.max(1, frameCount);
	}

	public int getFrameCount() {
		return myFrameCount;
	}

	public int getFrame() {
		return (int) myFrame;
	}

	public void setFrame(int frame) {
		myFrame = Math.max(0, Math.min(myFrameCount - 1, frame));
	}

	/**
	 * Moves on by the time passed; true when the last frame is reached.
	 */
	boolean advance(long deltaMs) {
		myFrame = Math.min(myFrameCount - 1, myFrame + deltaMs * FPS / 1000f);
		return isEnded();
	}

	public boolean isEnded() {
		return myFrame >= myFrameCount - 1;
	}
}
