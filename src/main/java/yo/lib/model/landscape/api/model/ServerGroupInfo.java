package yo.lib.model.landscape.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group (category) of the showcase as the showcase API sends it (Gson).
 */
public class ServerGroupInfo {
	public int id;
	public String name;
	public boolean isPremium;
	public List<ServerLandscapeInfo> landscapes = new ArrayList<>();
}
