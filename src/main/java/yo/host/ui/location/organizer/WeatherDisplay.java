package yo.host.ui.location.organizer;

/**
 * A favourite row's current weather as shown: the formatted temperature and the icon drawable.
 */
public class WeatherDisplay {
    private final String temperature;
    private final int iconId;

    public WeatherDisplay(String temperature, int iconId) {
        this.temperature = temperature;
        this.iconId = iconId;
    }

    public String getTemperature() {
        return temperature;
    }

    public int getIconId() {
        return iconId;
    }
}
