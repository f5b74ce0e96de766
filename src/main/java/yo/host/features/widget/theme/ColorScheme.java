package yo.host.features.widget.theme;

import yo.host.features.widget.WidgetFeatures;

/**
 * The colours of a notification drawn in a widget theme; null leaves the layout's own colour.
 */
public class ColorScheme {
	public Integer backgroundColor;
	public Integer primaryTextColor;
	public Integer secondaryTextColor;

	public static ColorScheme forTheme(String theme) {
		ColorScheme scheme = new ColorScheme();
		if (WidgetFeatures.THEME_NIGHT.equals(theme)) {
			scheme.backgroundColor = 0xff202833;
			scheme.primaryTextColor = 0xffffffff;
			scheme.secondaryTextColor = 0xffb0bec5;
		} else {
			scheme.backgroundColor = 0xffffffff;
			scheme.primaryTextColor = 0xff212121;
			scheme.secondaryTextColor = 0xff616161;
		}
		return scheme;
	}
}
