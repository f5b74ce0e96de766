/*
 * Stacks a row of weather icons, a platform SeekBar and a labels view, top to bottom, all at full
 * width. The labels view draws the SeekBarValue list given to setValues at x = left padding +
 * position × width, using the seek bar's horizontal padding so the labels line up with its track.
 * Touches routed in from outside go through startTouch, handleTouch and endTouch. These feed the
 * same ProgressChangeListener the SeekBar uses, so callers see them as user drags. setTimeZone
 * decides which labels count as the present day.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rs.lib.time.TimeUtils;

/**
 * The time line: weather icons over a seek bar with one step per time moment, and the moments'
 * labels under it. Touches from outside (handleTouch) move it as a user drag.
 */
public class TimeLineSeekBar extends LinearLayout {
    public static final int ROUND_NEAREST = 0;
    public static final int ROUND_DOWN = 1;
    private static final long DAY_MS = 24 * 3600 * 1000L;

    private final WeatherCellsBar cellsBar;
    private final SeekBar seekBar;
    private final LabelsView labelsView;
    private final List<SeekBarValue> values = new ArrayList<>();
    private ProgressChangeListener listener;
    /**
     * ROUND_DOWN by default: handleTouch truncates the touched step, so a touch between two
     * moments selects the earlier one.
     */
    private int roundingMode = ROUND_DOWN;
    /**
     * Hours from UTC, passed to TimeUtils.toLocalTime when labels are grouped by day.
     */
    private float timeZone;

    public TimeLineSeekBar(Context context) {
        this(context, null);
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        cellsBar = new WeatherCellsBar(context);
        addView(cellsBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        labelsView = new LabelsView(context);
        addView(labelsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * "HH:mm" of a local time, e.g. 13:30.
     */
    public static String formatTime(long localTime) {
        // floorMod keeps the time of day non-negative even for negative times. For example,
        // 48,600,000 ms is 810 minutes, which gives 13:30.
        long minutes = Math.floorMod(localTime, DAY_MS) / 60000;
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public WeatherCellsBar getWeatheCellsBar() {
        return cellsBar;
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        this.listener = listener;
        // One listener gets both the bar's own change events and the forwarded touches, so both
        // paths share its handling.
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setRoundingMode(int mode) {
        roundingMode = mode;
    }

    /**
     * Time zone of the location, hours from UTC; labels of another day than the present one are
     * drawn dimmed.
     */
    public void setTimeZone(float timeZone) {
        this.timeZone = timeZone;
        labelsView.invalidate();
    }

    public void setValues(List<SeekBarValue> list) {
        values.clear();
        values.addAll(list);
        labelsView.requestLayout();
        labelsView.invalidate();
    }

    public void startTouch() {
        // startTouch and endTouch do not move the bar; they only bracket handleTouch calls for the
        // listener, as a real drag would.
        if (listener != null) listener.onStartTrackingTouch(seekBar);
    }

    public void endTouch() {
        if (listener != null) listener.onStopTrackingTouch(seekBar);
    }

    /**
     * Moves the bar to the step under the touch, as a drag of the user would.
     */
    public void handleTouch(MotionEvent event) {
        int[] location = new int[2];
        seekBar.getLocationOnScreen(location);
        // Both sides are in screen coordinates because the touch is compared through getRawX. The
        // padding is removed so that fractions 0 and 1 are the track's two ends.
        int left = location[0] + seekBar.getPaddingLeft();
        int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // Nothing is done before layout (width 0) or when there are no steps.
        if (width <= 0 || seekBar.getMax() <= 0) return;
        // Clamped to 0..1, so a touch past either end selects the first or last step.
        float fraction = Math.max(0, Math.min(1, (event.getRawX() - left) / width));
        float step = fraction * seekBar.getMax();
        // Example with max 10 and a touch at fraction 0.47: the step is 4.7, so ROUND_NEAREST
        // gives 5 and ROUND_DOWN gives 4.
        int progress = roundingMode == ROUND_NEAREST ? Math.round(step) : (int) Math.floor(step);
        // An unchanged progress sends no callback, so repeated moves within one step are not
        // reported again.
        if (progress == seekBar.getProgress()) return;
        seekBar.setProgress(progress);
        // The change is reported with fromUser true so the listener treats it the same as a drag
        // on the bar itself.
        if (listener != null) listener.onProgressChanged(seekBar, progress, true);
    }

    public interface ProgressChangeListener extends SeekBar.OnSeekBarChangeListener {
    }

    private class LabelsView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LabelsView(Context context) {
            super(context);
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // One line of text tall, plus padding.
            int height = (int) Math.ceil(paint.getFontSpacing()) + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (values.isEmpty()) return;
            int left = seekBar.getPaddingLeft();
            int width = getWidth() - left - seekBar.getPaddingRight();
            float y = -paint.ascent();
            // Local day number of the value marked isNow. -1 means no value is marked, and then
            // every label is drawn fully opaque.
            long nowDay = -1;
            for (SeekBarValue v : values) {
                if (v.isNow) nowDay = Math.floorDiv(TimeUtils.toLocalTime(v.timestamp, timeZone), DAY_MS);
            }
            // labels stay apart by at least their own width
            float minGap = paint.measureText("00:00") * 1.5f;
            // Starting at -minGap lets the first label be drawn wherever it sits.
            float lastX = -minGap;
            for (SeekBarValue v : values) {
                float x = left + v.position * width;
                // A label closer than minGap to the last drawn one is skipped, but the present
                // label is never skipped, even when it crowds its neighbour.
                if (x - lastX < minGap && !v.isNow) continue;
                long day = Math.floorDiv(TimeUtils.toLocalTime(v.timestamp, timeZone), DAY_MS);
                // Labels on days other than the present one are dimmed to alpha 150 of 255.
                paint.setAlpha(nowDay == -1 || day == nowDay ? 255 : 150);
                canvas.drawText(v.text, x, y, paint);
                lastX = x;
            }
        }
    }
}
