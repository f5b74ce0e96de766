package yo.radar.tile.request;

import android.os.Handler;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tile requests in flight. Each one added is started and, once finished, handed to the
 * listener (on the handler's thread when there is a handler). cancelAll drops them all, so their
 * answers are not handed on; while disabled, requests finish at once without data.
 */
public class TileResponseCache {
	private final Set<TileRequest> requests = ConcurrentHashMap.newKeySet();
	private volatile boolean enabled;
	private volatile ResponseListener listener;
	private Handler handler;

	public void add(TileRequest request) {
		requests.add(request);
		if (!enabled) {
			deliver(request);
			return;
		}
		request.onFinishSignal.addOnce(e -> onFinished(request));
		request.start();
	}

	private void onFinished(TileRequest request) {
		Handler h = handler;
		if (h != null) {
			h.post(() -> deliver(request));
		} else {
			deliver(request);
		}
	}

	private void deliver(TileRequest request) {
		if (!requests.remove(request)) return;
		ResponseListener l = listener;
		if (l != null) l.onResponse(request);
	}

	public void cancelAll() {
		requests.clear();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public interface ResponseListener {
		void onResponse(TileRequest request);
	}
}
