package yo.lib.gl.stage.landscape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Info deltas of the collection grouped by landscape id, in arrival order.
 */
public class LandscapeInfoCollectionDelta {
	public Map<String, ArrayList<LandscapeInfoDelta>> map = new HashMap<>();

	public void put(String id, LandscapeInfoDelta delta) {
		ArrayList<LandscapeInfoDelta> list = map.get(id);
		if (list == null) {
			list = new ArrayList<>();
			map.put(id, list);
		}
		list.add(delta);
	}
}
