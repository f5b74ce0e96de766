/*
 * Shows one texture region at a time from a fixed frame array, starting on frame 0; gotoAndStop
 * swaps the Image texture only when the frame really changes.
 */
package rs.lib.display;

/**
 * An image that shows one of several frames.
 */
public class MovieClip extends Image {
	private final TextureRegion[] myFrames;
	private int myCurrentFrame = 0;

	public MovieClip(TextureRegion[] frames) {
		// Needs at least one frame, since an empty array fails on frames[0].
		super(frames[0]);
		myFrames = frames;
	}

	public int getTotalFrames() {
		return myFrames.length;
	}

	public int getCurrentFrame() {
		return myCurrentFrame;
	}

	public void gotoAndStop(int frame) {
		// Out-of-range input is clamped: with 4 frames, 9 shows frame 3 and -2 shows frame 0.
		int f = Math.max(0, Math.min(myFrames.length - 1, frame));
		if (f == myCurrentFrame) return;
		myCurrentFrame = f;
		setTexture(myFrames[f]);
	}

	/**
	 * Shows the first frame.
	 */
	public void stop() {
		gotoAndStop(0);
	}
}
