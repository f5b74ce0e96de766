/*
 * Tile cache: looks up, stores and removes TileData by tile.
 */
package yo.radar.tile.repository;

import yo.radar.tile.Tile2;

public interface TileCacheApi {
	TileData getTile(Tile2 tile);

	void putTile(TileData item);

	void removeTile(Tile2 tile);
}
