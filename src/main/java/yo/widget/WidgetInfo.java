package yo.widget;

/**
 * A home-screen widget placed by the user: the location it shows and its layout.
 */
public class WidgetInfo {
    public String locationId;
    public int layoutId;
}
