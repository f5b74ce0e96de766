package yo.lib.gl.animals.horse;

import java.util.ArrayList;

/**
 * Queue of the animations a horse plays one after another; the last one stays on its last frame.
 */
public class TrackStack {
	public static final int DEFAULT_FRAME_COUNT = 24;

	private final ArrayList<Track> myTracks = new ArrayList<>();

	public Track addTrack(String name) {
		Track track = new Track(name, DEFAULT_FRAME_COUNT);
		myTracks.add(track);
		return track;
	}

	public Track getCurrent() {
		return myTracks.isEmpty() ? null : myTracks.get(0);
	}

	public boolean isEmpty() {
		return myTracks.isEmpty();
	}

	public void clear() {
		myTracks.clear();
	}

	/**
	 * Plays the current track on; a finished track gives way to the next one.
	 */
	public void advance(long deltaMs) {
		Track track = getCurrent();
		if (track == null) return;
		if (track.isFinished()) {
			if (myTracks.size() > 1) {
				myTracks.remove(0);
			}
			return;
		}
		track.getTimeline().advance(deltaMs);
	}
}
