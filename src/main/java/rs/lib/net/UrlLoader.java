/*
 * Fetches the body of a URL on a shared pool of daemon threads and reports back on the thread that
 * called load(). load() binds that thread's Controller, builds an OkHttp call through
 * HttpClientProvider and hands it to run() on the executor. run() reads the whole body into memory
 * and posts progress, error or completion through runLater. runLater drops the work after
 * cancel(), or once a newer load() or cancel() has replaced the call. Listeners are kept per event
 * type and called from dispatch() on the controller's thread.
 */
package rs.lib.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Utils;

/**
 * Loads the body of a URL on a background thread; the events (LoaderEvent.PROGRESS, IO_ERROR,
 * COMPLETE) are dispatched on the thread that called load(). Nothing is dispatched after
 * cancel().
 */
public class UrlLoader {
	/**
	 * Size of each read chunk, and the starting capacity of the output when the length is unknown.
	 */
	private static final int BUFFER_SIZE = 16 * 1024;
	private static final long PROGRESS_INTERVAL_MS = 100;
	/**
	 * Created lazily in getExecutor() and shared by every loader.
	 */
	private static ExecutorService ourExecutor;

	private final Map<String, List<EventListener>> myListeners = new HashMap<>();
	private String myName;
	private String myUrl;
	/**
	 * Printed with IO errors in the debug log.
	 */
	private Exception myConstructionStack;
	private boolean myIsManual = false;
	/**
	 * Checked by every posted runnable when it runs, so nothing queued before cancel() is
	 * delivered after it.
	 */
	private volatile boolean myIsCancelled = false;
	private Controller myThreadController;
	/**
	 * The current call; posts made for a call are dropped when this field no longer holds that
	 * call.
	 */
	private Call myCall;
	private byte[] myData;

	public void load(String url) {
		myUrl = url;
		myData = null;
		myIsCancelled = false;
		// The controller must be found before anything is dispatched, since even the lock error
		// below is posted through it.
		myThreadController = ControllerRegistry.instance.getForThread(Thread.currentThread());
		if (myThreadController == null) throw new IllegalStateException("ThreadController not found, name=" + myName);

		if (InternetAccessLock.isLocked()) {
			AppException e = new AppException(InternetAccessLock.ERROR_ID, "Internet access locked");
			e.setInternalMessage("url=" + url);
			dispatchLater(new LoaderEvent(LoaderEvent.IO_ERROR, 0, 0, e));
			return;
		}

		Request.Builder builder;
		try {
			// OkHttp's url() throws IllegalArgumentException for a string that is not an http or
			// https URL; it reaches listeners as an IO_ERROR.
			builder = new Request.Builder().url(url);
		}
		catch (IllegalArgumentException e) {
			dispatchLater(new LoaderEvent(LoaderEvent.IO_ERROR, 0, 0, e));
			return;
		}
		// a load the user asked for goes to the server even when a cached answer is fresh
		if (myIsManual) builder.header("Cache-Control", "no-cache");
		myCall = HttpClientProvider.getClient().newCall(builder.build());
		// Kept in a final local, so run() and its posts compare against the call they started
		// with, even if load() runs again.
		final Call call = myCall;
		getExecutor().execute(() -> run(call));
	}

	private void run(Call call) {
		Response response = null;
		try {
			response = call.execute();
			// Any non-2xx status ends here; for example a 404 gives "Server error 404".
			if (!response.isSuccessful()) {
				AppException e = new AppException("httpError", "Server error " + response.code());
				e.setInternalMessage("url=" + myUrl + ", code=" + response.code() + ", message=" + response.message());
				dispatchLater(call, new LoaderEvent(LoaderEvent.IO_ERROR, 0, 0, e));
				return;
			}
			ResponseBody body = response.body();
			long length = body.contentLength();
			// contentLength() is -1 when the server sends no length, and larger values that do not
			// fit an int also become 0. For example -1 gives 0 and 5000 gives 5000.
			int total = length > 0 && length <= Integer.MAX_VALUE ? (int)length : 0;
			InputStream in = body.byteStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream(total > 0 ? total : BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			long lastProgressMs = 0;
			while ((n = in.read(buffer)) != -1) {
				// Checked per chunk, so a cancelled call stops reading and sends no event; finally
				// still closes the response.
				if (call.isCanceled()) return;
				out.write(buffer, 0, n);
				// progress is told at most every PROGRESS_INTERVAL_MS
				long now = System.currentTimeMillis();
				// With lastProgressMs at 0, the first chunk is always reported. For chunks 40 and
				// 120 ms after it, the first is skipped and the second is reported. The bytes of
				// the last chunks may only show up in COMPLETE.
				if (now - lastProgressMs < PROGRESS_INTERVAL_MS) continue;
				lastProgressMs = now;
				dispatchLater(call, new LoaderEvent(LoaderEvent.PROGRESS, out.size(), total, null));
			}
			// myData is set on the controller thread in the same step as COMPLETE, so getData()
			// returns it from the COMPLETE listener onward.
			final byte[] data = out.toByteArray();
			runLater(call, () -> {
				myData = data;
				dispatch(new LoaderEvent(LoaderEvent.COMPLETE, data.length, total, null));
			});
		}
		catch (IOException e) {
			// A cancelled OkHttp call fails with an IOException, so this makes cancellation
			// silent.
			if (call.isCanceled()) return;
			if (Logger.isDebug) {
				// the stack of the code that asked for the load tells which request failed
				Logger.logDebug("UrlLoader IO error, name=" + myName + ", url=" + myUrl + ", e=" + e
					+ (myConstructionStack != null ? "\nconstructed at...\n" + Utils.stackTraceToString(myConstructionStack) : ""));
			}
			dispatchLater(call, new LoaderEvent(LoaderEvent.IO_ERROR, 0, 0, e));
		}
		finally {
			// Closes the response on every path, including the early returns above.
			if (response != null) response.close();
		}
	}

	/**
	 * The flag drops events already posted. Nulling myCall makes call-guarded posts fail their
	 * identity check as well.
	 */
	public void cancel() {
		myIsCancelled = true;
		Call call = myCall;
		if (call != null) call.cancel();
		myCall = null;
	}

	public byte[] getData() {
		return myData;
	}

	public void addEventListener(String type, EventListener listener) {
		List<EventListener> list = myListeners.get(type);
		if (list == null) {
			list = new ArrayList<>();
			myListeners.put(type, list);
		}
		// A listener is added only once per type.
		if (!list.contains(listener)) list.add(listener);
	}

	public void removeEventListener(String type, EventListener listener) {
		List<EventListener> list = myListeners.get(type);
		if (list != null) list.remove(listener);
	}

	/**
	 * No call check, because it is used before a call exists; only cancel() suppresses it.
	 */
	private void dispatchLater(LoaderEvent event) {
		runLater(() -> dispatch(event));
	}

	/**
	 * The cancel flag is read when the runnable runs on the controller, not when it is posted.
	 */
	private void runLater(Runnable r) {
		myThreadController.post(() -> {
			if (!myIsCancelled) r.run();
			return null;
		});
	}

	private void dispatchLater(Call call, LoaderEvent event) {
		runLater(call, () -> dispatch(event));
	}

	private void runLater(Call call, Runnable r) {
		runLater(() -> {
			// After a new load() or cancel(), myCall differs, so late results of the old call are
			// discarded.
			if (call == myCall) r.run();
		});
	}

	@SuppressWarnings("unchecked")
	private void dispatch(Event event) {
		List<EventListener> list = myListeners.get(event.getType());
		if (list == null) return;
		// Listeners reach the loader through the event target.
		event.setTarget(this);
		// a copy, as a listener may remove itself or others
		for (EventListener l : new ArrayList<>(list)) {
			l.onEvent(event);
		}
	}

	/**
	 * Synchronized so concurrent first loads create one pool. Idle threads are reused, and as
	 * daemons they do not keep the JVM alive.
	 */
	private static synchronized ExecutorService getExecutor() {
		if (ourExecutor == null) {
			ourExecutor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "UrlLoader");
				t.setDaemon(true);
				return t;
			});
		}
		return ourExecutor;
	}

	public void setName(String value) {
		myName = value;
	}

	/**
	 * A manual load adds the no-cache header on the next load().
	 */
	public void setManual(boolean value) {
		myIsManual = value;
	}

	public void setConstructionStack(Exception value) {
		myConstructionStack = value;
	}

	@Override
	public String toString() {
		return "UrlLoader, name=" + myName + ", url=" + myUrl;
	}
}
