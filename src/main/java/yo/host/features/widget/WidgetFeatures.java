package yo.host.features.widget;

import yo.host.model.options.OptionsStorage;

/**
 * The switches of the widgets and of the notifications drawn like them.
 */
public class WidgetFeatures {
	public static final String THEME_DAY = "day";
	public static final String THEME_NIGHT = "night";

	public static boolean isSupported() {
		return true;
	}

	public static boolean isEnabled() {
		return OptionsStorage.getBoolean("widgets_enabled", true);
	}

	public static boolean isForecastEnabled() {
		return OptionsStorage.getBoolean("forecast_notification", false);
	}

	public static boolean isLandscapeNotificationEnabled() {
		return OptionsStorage.getBoolean("landscape_notification", true);
	}

	public static boolean isRainNotificationEnabled() {
		return OptionsStorage.getBoolean("rain_notification", true);
	}

	/**
	 * The colour theme of the forecast notification: "day" or "night".
	 */
	public static String getTheme() {
		return OptionsStorage.getString("notification_theme", THEME_DAY);
	}

	public static String getNotificationTheme() {
		return getTheme();
	}
}
