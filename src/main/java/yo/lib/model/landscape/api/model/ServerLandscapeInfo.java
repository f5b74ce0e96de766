package yo.lib.model.landscape.api.model;

/**
 * A landscape of the showcase as the showcase API sends it (Gson).
 */
public class ServerLandscapeInfo {
	public int id;
	public String name;
	public Boolean isPremium;
	public int downloads;
}
