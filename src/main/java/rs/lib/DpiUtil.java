package rs.lib;

public class DpiUtil {
	/**
	 * Folder name of each dpi id, the index being the id.
	 */
	public static final String[] dirNames = new String[] { "ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi" };
}
