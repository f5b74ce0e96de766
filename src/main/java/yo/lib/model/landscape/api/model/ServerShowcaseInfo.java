package yo.lib.model.landscape.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The showcase as the showcase API sends it (Gson); a version_only request gives the version
 * alone.
 */
public class ServerShowcaseInfo {
	public int version;
	public int groupCount;
	public List<ServerGroupInfo> groups = new ArrayList<>();
}
