package rs.lib.download;

import android.os.Handler;
import android.os.Looper;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Tells listeners of every network download the app makes; events arrive on the main thread.
 */
public class DownloadMonitor {
	public static final Companion Companion = new Companion();

	private static DownloadMonitor ourInstance;

	private final Signal<DownloadEvent> myOnEvent = new Signal<>();
	private Handler myMainHandler;

	public Signal<DownloadEvent> getOnEvent() {
		return myOnEvent;
	}

	/**
	 * Called by the loaders, from any thread, when a request for url is sent.
	 */
	public void onDownload(String url) {
		DownloadEvent event = new DownloadEvent(url);
		Looper main = Looper.getMainLooper();
		if (Looper.myLooper() == main) {
			myOnEvent.dispatch(event);
			return;
		}
		synchronized (this) {
			if (myMainHandler == null) myMainHandler = new Handler(main);
		}
		myMainHandler.post(() -> myOnEvent.dispatch(event));
	}

	public static final class Companion {
		private Companion() {
		}

		public synchronized DownloadMonitor getInstance() {
			if (ourInstance == null) ourInstance = new DownloadMonitor();
			return ourInstance;
		}
	}

	public static class DownloadEvent extends Event {
		private final String myUrl;

		public DownloadEvent(String url) {
			super("download");
			myUrl = url;
		}

		public String getUrl() {
			return myUrl;
		}
	}
}
