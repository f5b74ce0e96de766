package rs.lib;

/**
 * Folder names of the art sets, indexed by dpi id.
 */
public class DpiUtil {
	public static final String[] dirNames = { "ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi" };
}
