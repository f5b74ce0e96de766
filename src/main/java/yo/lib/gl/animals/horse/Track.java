package yo.lib.gl.animals.horse;

/**
 * One animation of a horse (walk, graze ...); its name tells the pose and the direction.
 */
public class Track {
	public final String name;
	private final Timeline myTimeline;

	public Track(String name, int frameCount) {
		this.name = name;
		myTimeline = new Timeline(frameCount);
	}

	public Timeline getTimeline() {
		return myTimeline;
	}

	/**
	 * Jumps to the last frame.
	 */
	public Track finish() {
		myTimeline.setFrame(myTimeline.getFrameCount() - 1);
		return this;
	}

	public boolean isFinished() {
		return myTimeline.isEnded();
	}
}
