package yo.radar.tile.view;

/**
 * A label of the time line: its text, whether it is the present, its time and where it sits on
 * the bar (0 to 1).
 */
public class SeekBarValue {
    public final String text;
    public final boolean isNow;
    public final long timestamp;
    public final float position;

    public SeekBarValue(String text, boolean isNow, long timestamp, float position) {
        this.text = text;
        this.isNow = isNow;
        this.timestamp = timestamp;
        this.position = position;
    }
}
