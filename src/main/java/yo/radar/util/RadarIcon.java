/*
 * Draws a rounded square in the set bounds: a black fill at half the given alpha, under a white
 * rim at the full alpha. The stroke width and corner radius are both scaled from the bounds'
 * width.
 */
package yo.radar.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The placeholder drawn on a tile that is not loaded: a faint rounded frame.
 */
public class RadarIcon {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    /**
     * alpha: opacity of the white frame, 0-255.
     */
    public RadarIcon(int alpha) {
        fillPaint.setStyle(Paint.Style.FILL);
        // alpha / 2 << 24 puts the halved alpha in the top byte; for example, alpha 200 gives
        // 0x64000000.
        fillPaint.setColor(alpha / 2 << 24 | 0x000000);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(alpha << 24 | 0xffffff);
    }

    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    public void draw(Canvas canvas) {
        float stroke = Math.max(1f, bounds.width() / 32f);
        rimPaint.setStrokeWidth(stroke);
        float radius = bounds.width() / 8f;
        RectF inner = new RectF(bounds);
        // Inset by half the stroke so the rim's outer edge stays inside the bounds.
        inner.inset(stroke / 2, stroke / 2);
        canvas.drawRoundRect(inner, radius, radius, fillPaint);
        canvas.drawRoundRect(inner, radius, radius, rimPaint);
    }
}
