/*
 * Moves a movie clip by elapsed time, not by tick count. On each stage frame, tick works out the
 * frame from the time since the clock was last restarted, so frames that are dropped are skipped
 * and playback does not slow down. Starting play, or changing the rate, restarts the clock from
 * the clip's current frame.
 */
package rs.lib.gl.ui;

import android.os.SystemClock;

import rs.lib.display.MovieClip;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Plays a movie clip at a frame rate on its stage's frames, once or looped.
 */
public class MovieClipPlayer {
	private MovieClip myClip;
	private int myFrameRate = 24;
	private boolean myIsLoop = false;
	private boolean myIsPlay = false;
	private long myStartTime;
	private int myStartFrame;

	private final EventListener<Event> myFrameListener = e -> tick(SystemClock.uptimeMillis());

	public MovieClipPlayer(MovieClip clip) {
		myClip = clip;
	}

	public void dispose() {
		setPlay(false);
		myClip = null;
	}

	public void setFrameRate(int value) {
		myFrameRate = value;
		restartClock();
	}

	public void setLoop(boolean value) {
		myIsLoop = value;
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value || myClip == null) return;
		myIsPlay = value;
		if (value) {
			restartClock();
			// The ticker is hooked only if the clip is already on a stage; otherwise the public
			// tick must be called from outside.
			if (myClip.stage != null) myClip.stage.getFrameTicker().onTick.add(myFrameListener);
		} else if (myClip.stage != null && myClip.stage.getFrameTicker() != null) {
			myClip.stage.getFrameTicker().onTick.remove(myFrameListener);
		}
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	private void restartClock() {
		myStartTime = SystemClock.uptimeMillis();
		myStartFrame = myClip != null ? myClip.getCurrentFrame() : 0;
	}

	public void tick(long now) {
		if (!myIsPlay || myClip == null) return;
		int total = myClip.getTotalFrames();
		// Example: start frame 2, rate 24 and 500 ms elapsed give 2 + 24*500/1000 = 14.
		int frame = myStartFrame + (int) ((now - myStartTime) * myFrameRate / 1000);
		if (frame >= total) {
			if (myIsLoop) {
				// With looping, 30 frames and a computed frame of 34, the clip shows frame 4;
				// without looping it stops on the last frame and playback ends.
				frame %= total;
			} else {
				myClip.gotoAndStop(total - 1);
				setPlay(false);
				return;
			}
		}
		myClip.gotoAndStop(frame);
	}
}
