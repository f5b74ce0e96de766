/*
 * Resolves the tile data to show for a tile, using a cache, a loader that builds a zoomed tile
 * from an ancestor, and a downloader. getTile returns a cached tile when it is usable. Otherwise
 * it builds a zoomed tile from an available cached ancestor, or else requests the base-zoom
 * ancestor, records the child as pending and stores a loading placeholder. Finished downloads
 * return through the downloader's listener to handleDownload, which marks the tile as root, stores
 * it with status 2 or 3, notifies the tile listener and builds the pending children. The cache,
 * loader, downloader, tile listener and placeholder bytes must all be set before getTile.
 */
package yo.radar.tile.repository;

import java.util.List;
import yo.radar.foreca.model.Capabilities;
import yo.radar.log.LogConfig;
import yo.radar.log.RadarLog;
import yo.radar.tile.Tile2;
import yo.radar.tile.request.TileRequest;

public class TileRepository {
	private TileCacheApi cache;
	private TileDownloadService downloader;
	private PendingTiles pending = new PendingTiles();
	private TileListener tileListener;
	private TileLoader tileLoader;
	private Capabilities capabilities;
	private boolean disposed;
	private boolean loggingEnabled = RadarLog.enabled;
	private static final String LOG_TAG = LogConfig.TAG + "::TileRepository";
	private byte[] loadingBytes;
	private byte[] emptyBytes;
	private int baseZoom = 4;
	private int maxZoom = 9;
	private boolean ready = true;
	private boolean randomizeFailures = false;
	private boolean lowQualityMode = false;
	private int counter;

	public void deliverCached(Tile2 child, TileListener l) {
		// getTile may start a download as a side effect; only available tiles whose root flag
		// matches the request reach the listener.
		TileData td = getTile(child);
		if (td == null) {
			return;
		}
		// status 2: available
		if (td.status == 2) {
			if (child.isRoot() == td.tile.isRoot()) {
				l.onTileLoaded(td);
			}
		}
	}

	public synchronized TileData getTile(Tile2 tile) {
		// step 0: see if cached
		TileData cachedTileData = cache.getTile(tile);

		// step 1: is there base zoom tile loaded and ready?
		Tile2 baseParentTile = findCachedParent(tile);
		boolean baseParentAvailable = baseParentTile != null;

		// step 2: create requested tile data
		TileData tileData = cachedTileData;

		if (tileData != null) {
			// In low-quality mode every second cached hit returns a failed tile with the empty
			// bytes instead, and the counter resets to 0 at that point.
			if (lowQualityMode) {
				counter++;
				if (counter % 2 == 0) {
					counter = 0;
					// status 3: failed
					TileData tmp = new TileData(tile, 3, emptyBytes);
					return tmp;
				}
			}
			if (tileData.tile.getLayer() != tile.getLayer()) {
				throw new Error("Found tile from other layer!!!");
			}
			// existing tile
			// step 2 a: return tile if is final
			if (tileData.isAvailable()) {
				// A cached root tile is always returned. A zoomed, non-root cached tile is
				// returned only for a non-root request, so a root request falls through to the
				// download step.
				if (tileData.tile.isRoot() || tile.isRoot() == tileData.tile.isRoot()) {
					return tileData;
				}
			}

			// step 2 b: return tile if no base yet
			if (!baseParentAvailable && !tileData.needsReload()) {
				return tileData;
			}
		}

		// step 3: create zoomed tile or default if failed
		if (baseParentAvailable && !tile.isRoot()) {
			TileData baseParentTileData = cache.getTile(baseParentTile);
			if (baseParentTileData.isAvailable()) {
				tileData = tileLoader.createZoomedTile(tile, baseParentTileData);
				storeTile(tileData);
			} else {
				tileData = new TileData(tile, 3, emptyBytes);
			}
			if (tileData == null) {
				log("getTile: problem creating zoomed tile %s for %s", tile);
			}
		}

		// step 4: initiate download if root tile
		if (!baseParentAvailable || tile.isRoot()) {
			Tile2 tileToRequest = tile;
			if (!tile.isRoot()) {
				// Example with baseZoom 4: a zoom-7 tile requests its zoom-4 ancestor and is
				// queued in pending under it, so handleDownload can build it later. A tile at zoom
				// 4 or less is requested as is.
				if (tile.getZoom() > baseZoom) {
					// yes, need to load base tile first
					// optimization: download only if needed!
					tileListener.onTileRequested(tile);
					Tile2 baseTile = zoomedTile(tile);
					tileToRequest = baseTile;
					pending.add(baseTile, tile);
				}
			}

			// honour only new request
			if (!downloader.isRequested(tileToRequest)) {
				RadarLog.debug(LOG_TAG, "downloadTile: %s", tileToRequest);

				tileListener.onTileRequested(tileToRequest);
				downloader.downloadTile(tileToRequest);
			}

			if (tileData == null) {
				// status 1: loading
				tileData = new TileData(tile, 1, loadingBytes);
			}

			TileData t2 = cache.getTile(tileData.tile);
			if (t2 == null || t2.isReplaceable()) {
				// do not replace AVAILABLE with FAILED, LOADING
				storeTile(tileData);
			}
		}

		if (lowQualityMode && tileData != null && tileData.isAvailable()) {
			return new TileData(tile, 3, emptyBytes);
		}
		return tileData;
	}

	/**
	 * Trace with baseZoom 4 and a child at zoom 7: z steps to 6, 5, 4 and 3, so ancestors at those
	 * zooms are checked nearest first, and the first available one is returned.
	 */
	private Tile2 findCachedParent(Tile2 child) {
		if (child == null) {
			return null;
		}
		if (child.getZoom() <= baseZoom) {
			// child is at base zoom already
			return null;
		}

		int z = child.getZoom();
		while (z >= baseZoom) {
			z--;
			Tile2 parent = tileLoader.getParentTile(child, z);
			TileData pd = cache.getTile(parent);
			if (pd != null) {
				if (pd.isAvailable()) {
					return parent;
				}
			}
		}

		return null;
	}

	private Tile2 zoomedTile(Tile2 t) {
		return tileLoader.getParentTile(t, baseZoom);
	}

	public void setCache(TileCacheApi cache) {
		this.cache = cache;
	}

	public void setLoader(TileLoader loader) {
		this.tileLoader = loader;
	}

	public void setDownloader(TileDownloadService downloader) {
		// The old downloader's listener is cleared so that its late responses no longer reach this
		// repository.
		if (this.downloader != null) {
			this.downloader.setRequestListener(null);
		}

		this.downloader = downloader;
		if (this.downloader != null) {
			downloader.setRequestListener(rq -> onDownloadResponse(rq));
		}
	}

	private void onDownloadResponse(TileRequest rq) {
		handleDownload(rq);
	}

	private void handleDownload(TileRequest rq) {
		RadarLog.debug(LOG_TAG, "onRequestFinished: %s", rq);

		boolean isAvailable = rq.isSuccess();
		byte[] data = rq.getData();
		Tile2 primaryTile = rq.getTile();

		// find pending childs
		List<Tile2> childs;
		synchronized (this) {
			childs = pending.get(primaryTile);
		}

		// The root flag is set on the request's tile object before buildTile, so both the stored
		// entry and the listeners see it as root.
		primaryTile.setRoot(true);

		// schedule arrived root tile
		TileData tileData = buildTile(isAvailable, data, primaryTile);
		boolean hasChilds = childs != null && childs.isEmpty() == false;
		if (tileListener != null) {
			tileListener.onTileLoaded(tileData);
		}
		if (!hasChilds) {
			return;
		}

		// schedule zoomed tiles for arrived root tile
		for (int i = 0; i < childs.size(); i++) {
			Tile2 childTile = childs.get(i);
			TileData childTileData;
			// Children are built only when the parent arrived with bytes. An old child entry is
			// evicted first, and the zoomed tile is made from the parent that buildTile has just
			// stored.
			boolean hasData = data != null && data.length > 0;
			if (isAvailable && hasData) {
				evictTile(childTile);
				TileData parentTileData = cache.getTile(primaryTile);
				childTileData = tileLoader.createZoomedTile(childTile, parentTileData);
				storeTile(childTileData);
			} else {
				// parent tile failed
				childTileData = buildTile(false, null, childTile);
			}

			if (tileListener != null) {
				tileListener.onTileLoaded(childTileData);
			}
		}

		// ensure pending is cleared
		synchronized (this) {
			pending.remove(primaryTile);
		}
	}

	/**
	 * Success counts only with non-empty data; otherwise the empty bytes stand in and the status
	 * is 3, while a success gets status 2 and a timestamp. The result is cached only if its final
	 * bytes are non-empty, so a failure is stored only when the empty bytes are themselves
	 * non-empty.
	 */
	private TileData buildTile(boolean isAvailable, byte[] data, Tile2 primaryTile) {
		boolean storeData = true;
		boolean hasData = data != null && data.length > 0;
		if (isAvailable && !hasData) {
			isAvailable = false;
		}

		if (!isAvailable) {
			data = emptyBytes;
		}
		// With randomizeFailures on, a call made on an even millisecond is forced to fail.
		if (randomizeFailures) {
			if (System.currentTimeMillis() % 2 == 0) {
				data = emptyBytes;
				isAvailable = false;
			}
		}
		if (data == null || data.length <= 0) {
			storeData = false;
		}


		// build tile
		TileData tileData = new TileData(primaryTile, data);
		if (isAvailable) {
			tileData.timestamp = System.currentTimeMillis();
			tileData.status = 2;
		} else {
			tileData.status = 3;
		}

		if (storeData) {
			storeTile(tileData);
		}

		return tileData;
	}

	/**
	 * Stores share the repository lock with getTile, so a download callback cannot store while
	 * getTile runs on another thread.
	 */
	private synchronized void storeTile(TileData tileData) {
		cache.putTile(tileData);
	}

	public void setLoadingBytes(byte[] bytes) {
		this.loadingBytes = bytes;
	}

	public void setEmptyBytes(byte[] bytes) {
		this.emptyBytes = bytes;
	}

	public void setTileListener(TileListener l) {
		this.tileListener = l;
	}

	public void loadCapabilities(TileLoadListener l) {
		downloader.loadCapabilities(c -> onCapabilitiesLoaded(l, c));
	}

	private void onCapabilitiesLoaded(TileLoadListener l, Capabilities c) {
		if (disposed) {
			// drop arrived just after dispose()
			return;
		}
		setCapabilities(c);
		l.onLoadingFinished(c);
	}

	private void setCapabilities(Capabilities c) {
		capabilities = c;
	}

	public void dispose() {
		disposed = true;
	}

	/**
	 * Uses peekTile, so unlike getTile it never starts a download or stores a placeholder.
	 */
	public boolean isTileAvailable(Tile2 t) {
		TileData td = peekTile(t);
		return td != null && td.status == 2;
	}

	public int getBaseZoom() {
		return baseZoom;
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	private void log(String format, Object... args) {
		if (loggingEnabled) {
			RadarLog.warn(LOG_TAG, format, args);
		}
	}

	public TileData peekTile(Tile2 t) {
		return cache.getTile(t);
	}

	public void evictTile(Tile2 tile) {
		cache.removeTile(tile);
	}

	public interface TileLoadListener {
		void onLoadingFinished(Capabilities c);
	}
}
