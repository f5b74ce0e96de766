/*
 * Callback that receives a tile request once it has finished.
 */
package yo.radar.tile.repository;

import yo.radar.tile.request.TileRequest;

public interface TileRequestListener {
	void onRequestFinished(TileRequest request);
}
