package yo.lib.gl;

/**
 * The app's GL library on its GL thread: created when the GL thread starts and disposed with it.
 */
public class YoLibrary extends GlThread {

	private YoLibrary(Thread thread) {
		super(thread);
	}

	public static YoLibrary create(Thread thread) {
		return new YoLibrary(thread);
	}

	public static YoLibrary get() {
		return (YoLibrary) GlThread.get();
	}
}
