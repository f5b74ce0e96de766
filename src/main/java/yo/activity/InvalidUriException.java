package yo.activity;

/**
 * An intent's content URI that can't be opened.
 */
public class InvalidUriException extends Exception {
	public InvalidUriException(String message) {
		super(message);
	}
}
