package rs.lib;

/**
 * Resource directory names by dpi id, as in {@link DeviceMetrics#uiDpiNames}.
 */
public class DpiUtil {
	public static final String[] dirNames = DeviceMetrics.uiDpiNames;
}
