/*
 * Picks the temperature font size for a mini widget by adding three margins, the icon size and the
 * text width measured at the maximum font, then shrinking the font toward a minimum when that
 * total exceeds the available width. Set availableWidth and text, call updateFontSize, then read
 * getFontSize, which returns the result converted from pixels to dp.
 */
package yo.widget.small.layout;

import android.content.Context;

import rs.lib.android.ui.DisplayUtil;
import rs.lib.RsSystemContext;

import yo.app.R;
import yo.widget.clock.text.TextWidthMeasurer;

public class MiniWidgetSizer {
    public int availableWidth;
    public String text;

    private final TextWidthMeasurer textMeasurer;
    private Context context = RsSystemContext.getInstance().getContext();
    private int fontSize;

    public MiniWidgetSizer() {
        textMeasurer = new TextWidthMeasurer(context);
    }

    public void updateFontSize() {
        int maxTextSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        // A width of zero or less means no limit is known, so the maximum size is used without
        // shrinking.
        if (availableWidth <= 0) {
            fontSize = DisplayUtil.pxToDp(context, maxTextSize);
            return;
        }

        int sum = 0;
        int margin = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin);
        sum += margin;
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_icon_size);
        sum += iconSize;
        // Measuring at the maximum size gives the widest the content can be.
        textMeasurer.fontSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_max_font_size);
        sum += margin;
        int tempMaxWidth = textMeasurer.measure(text);
        sum += tempMaxWidth;
        sum += margin;

        // Shrink the font when the content does not fit, but not below the minimum size
        if (sum > availableWidth) {
            // Here sum exceeds availableWidth, so excess is positive; e.g. width 100, sum 120,
            // margin 8 and font 40 give 40 - 28 = 12, which is then raised to the minimum if that
            // is larger.
            int excess = Math.abs(availableWidth - sum);
            int minTextSize = context.getResources().getDimensionPixelSize(R.dimen.mini_widget_temperature_min_font_size);
            textMeasurer.fontSize = Math.max(textMeasurer.fontSize - (excess + margin), minTextSize);
        }
        fontSize = DisplayUtil.pxToDp(context, textMeasurer.fontSize);
    }

    public int getFontSize() {
        return fontSize;
    }

}
