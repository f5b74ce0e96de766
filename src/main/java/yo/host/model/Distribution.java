package yo.host.model;

/**
 * How this installation is distributed: its store, and whether it looks for updates itself (the beta).
 */
public class Distribution {
	public static Store.StoreType store = Store.StoreType.GOOGLE;
	public static boolean checkUpdates = false;
}
