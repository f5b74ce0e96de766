package yo.radar.tile.view;

/**
 * One weather icon over the time line; iconId 0 is no icon.
 */
public class WeatherCell {
    public int iconId;
    public boolean isNow;

    public boolean isEmpty() {
        return iconId == 0;
    }
}
