package rs.lib;

/**
 * Names of the analytics events the app logs.
 */
public class AnalyticsEvents {
	public static final String MENU_SELECT = "menu_select";
}
