package yo.widget;

/**
 * Helpers of the widgets' weather icons.
 */
public class WidgetUtils {

    /**
     * The drawable id of icon 00 of the style's icon set (null for the colour set), so that
     * computeIconIndex(style) + WeatherIconPicker's index is the icon's drawable.
     */
    public static int computeIconIndex(String style) {
        return WidgetIcons.getIconOffset(style == null ? "shape" : style);
    }
}
