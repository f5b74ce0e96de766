/*
 * Keeps one process-wide map of tile data, keyed by a string built from a tile's x, y, zoom, type,
 * layer id and layer version, so data for another layer version never matches. Besides get, put
 * and remove, the whole map expires as a unit. setKeepTime gives the lifetime, setInitTime records
 * when the data started, and clearWhenExpired either clears at once or starts a Timer whose tick
 * clears the map and drops the timer.
 */
package yo.radar.tile.repository;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;
import yo.radar.log.RadarLog;
import yo.radar.tile.Tile2;

public class TileCache implements TileCacheApi {
	private static TileCache instance;
	private Map<String, TileData> tiles;
	private long keepTime;
	private Timer clearTimer;
	private EventListener<Event> clearListener = e -> onClearEvent(e);
	private long initTime;

	public static synchronized TileCache getInstance() {
		if (instance == null) {
			instance = new TileCache();
		}
		return instance;
	}

	private TileCache() {
		tiles = new ConcurrentHashMap<>();
	}


	@Override
	public synchronized TileData getTile(Tile2 tile) {
		String key = tileKey(tile);
		return tiles.get(key);
	}

	@Override
	public synchronized void putTile(TileData item) {
		String key = tileKey(item.tile);
		tiles.put(key, item);
	}

	@Override
	public void removeTile(Tile2 tile) {
		String key = tileKey(tile);
		tiles.remove(key);
	}

	public static String tileKey(Tile2 tile) {
		return String.format(Locale.US, "%d_%d_%d_%s_%d_%d", tile.getX(), tile.getY(), tile.getZoom(), tile.getType().toString(), tile.getLayer().getId(), tile.getLayer().getVersion());
	}

	public void setKeepTime(long time) {
		RadarLog.debug("TileCacheImpl", "setTileCacheKeepTime: %d", TimeUnit.MILLISECONDS.toSeconds(time));
		keepTime = time;
	}

	public void setInitTime(long initTime) {
		RadarLog.debug("TileCacheImpl", "setInitTime: initTime=%d, prev=%d", initTime, this.initTime);
		if (this.initTime != 0) {
			// Worked example: keepTime 60000 and a stored time of 1000; a new time of 30000 gives
			// 29000 < 60000, so the cache stays and the older start time is kept. A new time of
			// 70000 gives 69000, so the map is cleared and 70000 becomes the start. The first
			// call, with the stored value still 0, only records the time.
			boolean isValid = initTime - this.initTime < keepTime;
			RadarLog.debug("TileCacheImpl", "setInitTime: cache valid=%b", isValid);
			if (!isValid) {
				clearAndCancelTimer();
			} else {
				return;
			}
		}
		this.initTime = initTime;
	}

	public long getInitTime() {
		return initTime;
	}

	public void cancelClear() {
		RadarLog.debug("TileCacheImpl", "cancelClear");
		if (clearTimer != null) {
			RadarLog.debug("TileCacheImpl", "cancelClear: stopping timer");
			clearTimer.stop();
			clearTimer.tickEvent.remove(clearListener);
			clearTimer = null;
		}
	}

	public void clearWhenExpired() {
		// With initTime still 0, dt is the whole epoch time, so t is negative and the map is
		// cleared at once. Example: keepTime 60000 and dt 20000 leave t = 40000 ms before the
		// timer clears.
		long dt = System.currentTimeMillis() - initTime;
		long t = keepTime - dt;
		if (t <= 0) {
			RadarLog.debug("TileCacheImpl", "clearWhenExpired: clearing now ...");
			clearAndCancelTimer();
			return;
		}

		// A start time at or after the current time would make t at least keepTime, so the full
		// keepTime is used instead.
		if (dt <= 0){
			t = keepTime;
		}
		RadarLog.debug("TileCacheImpl", "clearWhenExpired: clear after %d sec", TimeUnit.MILLISECONDS.toSeconds(t));
		clearTimer = new Timer(t, 1);
		clearTimer.tickEvent.add(clearListener);
		clearTimer.start();
	}

	public void clearAndCancelTimer() {
		RadarLog.debug("TileCacheImpl", "clearCacheAndCancelTimer: items=%d", tiles.size());
		cancelClear();
		tiles.clear();
	}

	public void removeMatching(TileMatcher matcher) {
		// The key set is a live ConcurrentHashMap view, which tolerates removing entries while it
		// is being iterated.
		Set<String> keys = tiles.keySet();
		for (String key : keys) {
			TileData tile = tiles.get(key);
			boolean fits = matcher.matches(tile);
			if (fits) {
				tiles.remove(key);
			}
		}
	}

	public int size() {
		return tiles.size();
	}

	private void onClearEvent(Event e) {
		clearAndCancelTimer();
	}

	public interface TileMatcher {
		boolean matches(TileData tile);
	}
}
