/*
 * Interface for downloading tiles, checking which are requested, and loading capabilities.
 */
package yo.radar.tile.repository;

import yo.radar.tile.Tile2;

public interface TileDownloadService {
	void downloadTile(Tile2 tile);

	boolean isRequested(Tile2 tile);

	void setRequestListener(TileRequestListener listener);

	void loadCapabilities(CapabilitiesListener l);
}
