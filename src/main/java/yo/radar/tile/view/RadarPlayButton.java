/*
 * Image button that toggles between play and pause. Each click flips the action state, swaps the
 * icon and dispatches the matching signal: playSignal when it starts playing, pauseSignal when it
 * stops.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import yo.app.R;

/**
 * Play/pause button of the time line. Action state 0 shows "play", 1 "pause"; a click switches it
 * and dispatches playSignal or pauseSignal.
 */
public class RadarPlayButton extends AppCompatImageButton {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;

    public final Signal<Event> playSignal = new Signal<>();
    public final Signal<Event> pauseSignal = new Signal<>();
    /**
     * -1 matches neither state, so the constructor's setActionState(STATE_IDLE) gets past the
     * equality check and sets the play icon.
     */
    private int actionState = -1;

    public RadarPlayButton(Context context) {
        this(context, null);
    }

    public RadarPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setActionState(STATE_IDLE);
        setOnClickListener(v -> onClick());
    }

    private void onClick() {
        if (actionState == STATE_PLAYING) {
            setActionState(STATE_IDLE);
            pauseSignal.dispatch(null);
        } else {
            setActionState(STATE_PLAYING);
            playSignal.dispatch(null);
        }
    }

    /**
     * Setting the state from code changes only the icon; unlike a click, it dispatches no signal.
     */
    public void setActionState(int state) {
        if (state == actionState) return;
        actionState = state;
        setImageResource(state == STATE_PLAYING ? R.drawable.ic_radar_pause : R.drawable.ic_radar_play);
    }
}
