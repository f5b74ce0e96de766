/*
 * Horizontal bar that lays out a 48 dp play button beside a time line seek bar, which takes the
 * remaining width. The button starts hidden and is shown through setPlayVisible.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import rs.lib.android.ui.DisplayUtil;

/**
 * The bar under the map: an optional play button beside the time line.
 */
public class RadarTimeControlBar extends LinearLayout {
    private final RadarPlayButton playButton;
    private final TimeLineSeekBar seekBar;

    public RadarTimeControlBar(Context context) {
        this(context, null);
    }

    public RadarTimeControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = DisplayUtil.dpToPx(context, 48);
        playButton = new RadarPlayButton(context);
        playButton.setBackground(null);
        addView(playButton, new LayoutParams(size, size));
        // GONE, not INVISIBLE, so the hidden button takes no room and the seek bar spans the whole
        // bar.
        playButton.setVisibility(View.GONE);
        seekBar = new TimeLineSeekBar(context);
        // Width 0 with weight 1 lets the seek bar fill whatever room the button leaves.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public TimeLineSeekBar getSeekBar() {
        return seekBar;
    }

    public RadarPlayButton getPlayButton() {
        return playButton;
    }

    public void setPlayVisible(boolean visible) {
        playButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
