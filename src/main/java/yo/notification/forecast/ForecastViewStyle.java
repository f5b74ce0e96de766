package yo.notification.forecast;

/**
 * How the forecast strip looks: its layouts, cell sizes and colours.
 */
public class ForecastViewStyle {
    public int layoutId;
    public int liveDayCellLayoutId;
    public int dayCellLayoutId;
    public int timeCellLayoutId;
    public int cellWidth;
    public int liveCellWidth;
    public int cellCount;
    public boolean borderVisible;
    public boolean timeVisible;
    public boolean separatorVisible;
    public int separatorColor;
    public int textColor;
    public int accentColor;
    public Integer backgroundColor;
    public Integer secondaryTextColor;
    /**
     * The icon set: "color", or "colorBright" on dark backgrounds.
     */
    public String iconColorName;
}
