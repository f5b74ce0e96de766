package rs.lib.display.text;

/**
 * Font styles of a render context; the app's font manager extends it.
 */
public abstract class BaseFontManager {
	public abstract void dispose();
}
