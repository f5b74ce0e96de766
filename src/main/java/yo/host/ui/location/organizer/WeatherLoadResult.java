package yo.host.ui.location.organizer;

/**
 * The outcome of one favourite's weather load; a failed load has no display.
 */
public class WeatherLoadResult {
    private final WeatherDisplay weatherDisplay;
    private final boolean success;

    public WeatherLoadResult(WeatherDisplay weatherDisplay, boolean success) {
        this.weatherDisplay = weatherDisplay;
        this.success = success;
    }

    public WeatherDisplay getWeatherDisplay() {
        return weatherDisplay;
    }

    public boolean isSuccess() {
        return success;
    }
}
