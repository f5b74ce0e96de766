/*
 * Draws the given weather cells as a left-to-right row of square icons, each cellWidth wide and
 * spaced by cellPadding, with a short bar under the cell marked as the present. The width and
 * padding setters request a new layout, because the measured height depends on cellWidth.
 * setWeatherCells only redraws.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of weather icons, one per cell, left to right; the cell of the present is underlined.
 */
public class WeatherCellsBar extends View {
    private final List<WeatherCell> cells = new ArrayList<>();
    private final Paint nowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int cellWidth;
    private int cellPadding;

    public WeatherCellsBar(Context context) {
        this(context, null);
    }

    public WeatherCellsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        nowPaint.setColor(0xccffffff);
    }

    public void setCellWidth(int width) {
        cellWidth = width;
        requestLayout();
    }

    public void setCellHorizontalPadding(int padding) {
        cellPadding = padding;
        requestLayout();
    }

    public void setWeatherCells(List<WeatherCell> list) {
        cells.clear();
        if (list != null) cells.addAll(list);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The icon square plus a tenth of its width for the underline below it. For example,
        // cellWidth 40 with no padding gives 44 px.
        int height = cellWidth + getPaddingTop() + getPaddingBottom() + cellWidth / 10;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each cell takes cellWidth + cellPadding, with half the padding on its left. For example,
        // with width 40 and padding 8, cell 2 starts 2 × 48 + 4 = 100 px past the left padding.
        int span = cellWidth + cellPadding;
        int top = getPaddingTop();
        for (int i = 0; i < cells.size(); i++) {
            WeatherCell cell = cells.get(i);
            int left = getPaddingLeft() + i * span + cellPadding / 2;
            if (!cell.isEmpty()) {
                // Drawables are looked up on every draw; a lookup that returns null leaves the
                // cell blank.
                Drawable icon = ContextCompat.getDrawable(getContext(), cell.iconId);
                if (icon != null) {
                    icon.setBounds(left, top, left + cellWidth, top + cellWidth);
                    icon.draw(canvas);
                }
            }
            if (cell.isNow) {
                // The underline starts a twentieth of the width below the icon and is just as
                // thick, but never thinner than 2 px.
                float y = top + cellWidth + cellWidth / 20f;
                canvas.drawRect(left, y, left + cellWidth, y + Math.max(2, cellWidth / 20f), nowPaint);
            }
        }
    }
}
