package rs.lib;

/**
 * Names of analytics events.
 */
public class AnalyticsEvents {
	public static final String MENU_SELECT = "menu_select";
}
