package yo.radar.tile.request;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.foreca.model.Capabilities;
import yo.radar.log.LogConfig;
import yo.radar.log.RadarLog;
import yo.radar.tile.ForecaType;

/**
 * Loads the capabilities off the main thread. finishEvent is dispatched on the handler's thread,
 * or on the loading thread without a handler; getResult is null when they could not be loaded
 * (also without a client).
 */
public class TileCapabilitiesRequest {
	private static final String TAG = LogConfig.TAG_PREFIX + "::TileCapabilitiesRequest";

	/**
	 * Capabilities requests in flight.
	 */
	public static final AtomicInteger activeCount = new AtomicInteger();

	public final Signal<Event> finishEvent = new Signal<>();
	private final ForecaWebClient client;
	private final ForecaType type;
	private final Handler handler;
	private volatile Capabilities result;

	public TileCapabilitiesRequest(ForecaWebClient client, ForecaType type, Handler handler) {
		this.client = client;
		this.type = type;
		this.handler = handler;
	}

	public void start() {
		activeCount.incrementAndGet();
		TileRequest.getExecutor().execute(this::load);
	}

	private void load() {
		Capabilities caps = client == null ? null : client.getCapabilities();
		if (caps == null && client != null) {
			// an expired token is renewed by the failed call, so one more try
			caps = client.getCapabilities();
		}
		RadarLog.debug(TAG, "load: %s, ok=%b", type, caps != null);
		result = caps;
		activeCount.decrementAndGet();
		if (handler != null) {
			handler.post(() -> finishEvent.dispatch(null));
		} else {
			finishEvent.dispatch(null);
		}
	}

	public Capabilities getResult() {
		return result;
	}
}
