/*
 * Turns tile and capability requests into network work. downloadTile asks the provider for a
 * request, records it under a key of x, y, zoom and type, and hands it to the response cache; the
 * cache's listener, set in setCache, leads back to processResponse. processResponse accepts only
 * responses still recorded, removes them, adjusts the active counter and forwards the request to
 * the listener. setProvider and setCache must run before any download. At most one capabilities
 * request is in flight at a time, and after dispose no later result is delivered.
 */
package yo.radar.tile.repository;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import rs.lib.event.Event;
import yo.radar.foreca.model.Capabilities;
import yo.radar.log.RadarLog;
import yo.radar.tile.ForecaType;
import yo.radar.tile.Tile2;
import yo.radar.tile.request.TileRequest;
import yo.radar.tile.request.TileCapabilitiesRequest;
import yo.radar.tile.request.TileRequestFactory;
import yo.radar.tile.request.TileResponseCache;

public class TileDownloader implements TileDownloadService {

	private volatile boolean disposed;
	private AtomicInteger activeCount = new AtomicInteger();
	private TileCapabilitiesRequest capabilitiesRequest;
	private ForecaType layerType = ForecaType.FORECA_PRECIP_FORECAST;

	private Map<String, TileRequest> requests = new ConcurrentHashMap<>();
	private TileResponseCache tileCache;
	private TileRequestListener requestListener;
	private TileRequestFactory provider;

	public void dispose() {
		disposed = true;
		requestListener = null;
		tileCache.cancelAll();
		requests.clear();
		activeCount.set(0);
	}

	@Override
	public void downloadTile(Tile2 tile) {
		TileRequest request = provider.createTileRequest(tile);
		// The key leaves out the layer, so a second request for the same position, zoom and type
		// replaces the first map entry.
		requests.put(tileKey(tile), request);
		activeCount.incrementAndGet();
		tileCache.add(request);
	}

	@Override
	public boolean isRequested(Tile2 tile) {
		return requests.containsKey(tileKey(tile));
	}

	@Override
	public void setRequestListener(TileRequestListener listener) {
		requestListener = listener;
	}

	@Override
	public void loadCapabilities(CapabilitiesListener l) {
		boolean capsLoading = capabilitiesRequest != null;
		RadarLog.debug("TileDownloaderImpl", "loadCapabilities: capsLoading=%b", capsLoading);
		if (capsLoading) {
			// already loading: the result goes to the latest listener
			capabilitiesRequest.finishEvent.removeAll();
			capabilitiesRequest.finishEvent.addOnce(e -> onCapabilitiesLoaded(l, e));
			return;
		}

		capabilitiesRequest = provider.createCapabilitiesRequest(layerType);
		capabilitiesRequest.finishEvent.addOnce(e -> onCapabilitiesLoaded(l, e));
		capabilitiesRequest.start();
	}

	private void onCapabilitiesLoaded(CapabilitiesListener l, Event e) {
		// The result is read before the field is cleared. Clearing it lets the next
		// loadCapabilities start a fresh request instead of joining this one, and this happens
		// even after dispose.
		Capabilities caps = (Capabilities) capabilitiesRequest.getResult();
		capabilitiesRequest = null;

		if (disposed) {
			// drop arrived just after dispose()
			return;
		}

		l.onLoadingFinished(caps);
	}

	private static String tileKey(Tile2 tile) {
		String type = tile.getType().toString();
		return String.format(Locale.US, "%d_%d_%d_%s", tile.getX(), tile.getY(), tile.getZoom(), type);
	}

	public void setLayerType(ForecaType type) {
		layerType = type;
	}

	public void setCache(TileResponseCache cache) {
		tileCache = cache;
		tileCache.setListener(f -> onResponseArrived(f));
	}

	private void onResponseArrived(TileRequest f) {
		processResponse(f);
	}

	private synchronized void processResponse(TileRequest f) {
		if (disposed) {
			return;
		}
		String key = tileKey(f.getTile());
		// Keys leave the map only here and in dispose, so a response whose key is gone was already
		// handled or cleared and is dropped without notifying.
		if (!requests.containsKey(key)) {
			return;
		}

		requests.remove(key);
		// The counter drops only for complete requests; a value below zero is treated as an error.
		if (f.isComplete()) {
			activeCount.decrementAndGet();
			int c = activeCount.get();
			if (c < 0) {
				throw new RuntimeException("counter negative " + activeCount.get());
			}
		}

		if (requestListener != null) {
			requestListener.onRequestFinished(f);
		}
	}

	public void setProvider(TileRequestFactory provider) {
		this.provider = provider;
	}
}
