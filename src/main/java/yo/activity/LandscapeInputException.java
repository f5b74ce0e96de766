package yo.activity;

/**
 * The landscape or photo an intent names can't be opened.
 */
public class LandscapeInputException extends Exception {
	public LandscapeInputException(String message, Throwable cause) {
		super(message, cause);
	}
}
