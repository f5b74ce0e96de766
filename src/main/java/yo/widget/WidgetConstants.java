package yo.widget;

public class WidgetConstants {

    /**
     * The drawable id of icon 00 of the style's weather icon set; null stands for the colour set.
     */
    public static int getIconOffset(String style) {
        return WidgetIcons.getIconOffset(style == null ? "shape" : style);
    }
}
