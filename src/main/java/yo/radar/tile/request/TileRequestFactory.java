package yo.radar.tile.request;

import android.os.Handler;

import yo.radar.foreca.ForecaTileRequest;
import yo.radar.foreca.api.ForecaWebClient;
import yo.radar.tile.ForecaType;
import yo.radar.tile.RadarSettings;
import yo.radar.tile.Tile2;

/**
 * Makes the requests of the radar API, all through one client so they share its token. Answers
 * come back on the handler's thread.
 */
public class TileRequestFactory {
	private ForecaWebClient client;
	private Handler handler;

	/**
	 * Null while the radar API has no address: capabilities then fail to load, and no tile is asked
	 * for without them.
	 */
	private synchronized ForecaWebClient getClient() {
		if (client == null && RadarSettings.getInstance().getBaseUrl() != null) client = new ForecaWebClient();
		return client;
	}

	public TileCapabilitiesRequest createCapabilitiesRequest(ForecaType type) {
		return new TileCapabilitiesRequest(getClient(), type, handler);
	}

	public TileRequest createTileRequest(Tile2 tile) {
		ForecaTileRequest request = new ForecaTileRequest(tile);
		request.setClient(getClient());
		request.setImageId(tile.getLayer().getId());
		return request;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setResponseCache(TileResponseCache cache) {
		cache.setHandler(handler);
	}
}
