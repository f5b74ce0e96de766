/*
 * Checks that the mini widget's font size shrinks so long text fits the cell width, and stops at
 * its floor of 12.
 */
package yo.widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.widget.clock.text.TextWidthMeasurer;
import yo.widget.small.layout.MiniWidgetSizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MiniWidgetSizerTest {
    // dimens at mdpi: margins 4, icon 32, font 28 down to 12
    private static int fit(String text, int width) {
        MiniWidgetSizer sizer = new MiniWidgetSizer();
        sizer.text = text;
        sizer.availableWidth = width;
        sizer.updateFontSize();
        return sizer.getFontSize();
    }

    @Test
    public void longTemperatureShrinksToTheCellAndNeverBelowTheMinimum() {
        TextWidthMeasurer m = new TextWidthMeasurer(RuntimeEnvironment.getApplication());
        m.fontSize = 28;
        int shortWidth = m.measure("+5°");
        int longWidth = m.measure("-25°");
        assertTrue(longWidth > shortWidth);
        // A cell just wide enough for the short text at size 28: three 4-unit margins, the 32-unit
        // icon and the text's width.
        int cell = 3 * 4 + 32 + shortWidth;

        // A width of zero leaves the font at its full 28.
        assertEquals(28, fit("+5°", 0));
        assertEquals(28, fit("+5°", cell));
        // Expected size: 28 minus the long text's overflow plus 4, but not below 12. For example,
        // if -25° is 10 units wider, this gives 28 − 14 = 14.
        assertEquals(Math.max(28 - (longWidth - shortWidth + 4), 12), fit("-25°", cell));
        // A width of 20 is too narrow even at the smallest size, so the floor of 12 is returned.
        assertEquals(12, fit("-25°", 20));
    }
}
