package yo.host.config.prefs.theme;

import yo.host.features.widget.theme.ColorScheme;

/**
 * The colours of the rain notification in a widget theme; null leaves the layout's own colour.
 */
public class NotificationColors {
	public Integer background;
	public Integer title;
	public Integer text;

	public static NotificationColors forTheme(String theme) {
		ColorScheme scheme = ColorScheme.forTheme(theme);
		NotificationColors colors = new NotificationColors();
		colors.background = scheme.backgroundColor;
		colors.title = scheme.primaryTextColor;
		colors.text = scheme.secondaryTextColor;
		return colors;
	}
}
