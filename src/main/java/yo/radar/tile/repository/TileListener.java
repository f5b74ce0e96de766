package yo.radar.tile.repository;

import yo.radar.tile.Tile2;

/**
 * Hears the repository: a tile asked from the server, and tile data that arrived (or failed).
 */
public interface TileListener {
	void onTileRequested(Tile2 tile);

	void onTileLoaded(TileData tileData);
}
