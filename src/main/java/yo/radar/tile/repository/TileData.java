package yo.radar.tile.repository;

import yo.radar.tile.Tile2;

/**
 * Image bytes of a tile with their status: 1 loading (a placeholder image), 2 available, 3 failed
 * (the retry image).
 */
public class TileData {
	public static final int TILE_SIZE = 256;
	public static final int LOADING = 1;
	public static final int AVAILABLE = 2;
	public static final int FAILED = 3;

	/**
	 * A placeholder still loading after this long is loaded again.
	 */
	private static final long LOAD_TIMEOUT_MS = 30000;

	public final Tile2 tile;
	public byte[] data;
	public volatile int status;
	public long timestamp;

	public TileData(Tile2 tile, int status, byte[] data) {
		this.tile = tile;
		this.status = status;
		this.data = data;
		timestamp = System.currentTimeMillis();
	}

	public TileData(Tile2 tile, byte[] data) {
		this(tile, LOADING, data);
	}

	public boolean isAvailable() {
		return status == AVAILABLE;
	}

	public boolean isLoading() {
		return status == LOADING;
	}

	public boolean isLoaded() {
		return status == AVAILABLE && data != null && data.length > 0;
	}

	public boolean needsReload() {
		return status == FAILED || status == LOADING && System.currentTimeMillis() - timestamp > LOAD_TIMEOUT_MS;
	}

	/**
	 * Available data is never replaced by a placeholder.
	 */
	public boolean isReplaceable() {
		return status != AVAILABLE;
	}

	@Override
	public String toString() {
		return tile + ", status=" + status + ", bytes=" + (data == null ? 0 : data.length);
	}
}
