/*
 * Measures the pixel width of text in a light sans-serif face at a font size that callers may
 * change between measurements.
 */
package yo.widget.clock.text;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Measures how wide a widget text line is drawn at fontSize (pixels).
 */
public class TextWidthMeasurer {
    public int fontSize;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextWidthMeasurer(Context context) {
        paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // The default is 14 scaled pixels: a scaled density of 2 gives 28.
        fontSize = Math.round(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public int measure(String text) {
        if (text == null || text.isEmpty()) return 0;
        // The size is set on every call because the public fontSize field may have changed since
        // the last one.
        paint.setTextSize(fontSize);
        // Rounded up so the text always fits: 40.2 pixels gives 41.
        return (int) Math.ceil(paint.measureText(text));
    }
}
