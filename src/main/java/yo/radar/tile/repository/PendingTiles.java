package yo.radar.tile.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import yo.radar.tile.Tile2;

/**
 * Tiles waiting for an ancestor being loaded, by the ancestor. Callers synchronize.
 */
public class PendingTiles {
	private final Map<String, Map<String, Tile2>> map = new LinkedHashMap<>();

	public void add(Tile2 parent, Tile2 child) {
		String key = TileCache.tileKey(parent);
		Map<String, Tile2> children = map.get(key);
		if (children == null) {
			children = new LinkedHashMap<>();
			map.put(key, children);
		}
		children.put(TileCache.tileKey(child), child);
	}

	/**
	 * A copy of the children waiting for parent, null when none.
	 */
	public List<Tile2> get(Tile2 parent) {
		Map<String, Tile2> children = map.get(TileCache.tileKey(parent));
		return children == null ? null : new ArrayList<>(children.values());
	}

	public void remove(Tile2 parent) {
		map.remove(TileCache.tileKey(parent));
	}
}
