package yo.lib.model.location;

/**
 * A location id that should have left the recents is still there.
 */
public class DuplicateRecentLocationException extends IllegalStateException {
	public DuplicateRecentLocationException(String message) {
		super(message);
	}
}
