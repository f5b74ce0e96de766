package rs.lib.net;

import rs.lib.event.Event;

/**
 * Sent by UrlLoader: progress with byte counts, an IO error with its exception, or completion.
 */
public class LoaderEvent extends Event {
	public static final String PROGRESS = "onLoaderProgress";
	public static final String IO_ERROR = "onLoaderIOError";
	public static final String COMPLETE = "onLoaderComplete";

	private final int myBytesLoaded;
	private final int myBytesTotal;
	private final Exception myError;

	public LoaderEvent(String type, int bytesLoaded, int bytesTotal, Exception error) {
		super(type);
		myBytesLoaded = bytesLoaded;
		myBytesTotal = bytesTotal;
		myError = error;
	}

	public int getBytesLoaded() {
		return myBytesLoaded;
	}

	/**
	 * 0 when the server did not tell the length.
	 */
	public int getBytesTotal() {
		return myBytesTotal;
	}

	public Exception getError() {
		return myError;
	}
}
