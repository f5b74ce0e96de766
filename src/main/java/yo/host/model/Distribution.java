package yo.host.model;

/**
 * How this installation is distributed: its store, and whether the store's update check applies.
 */
public class Distribution {
	public static Store.StoreType store = Store.StoreType.GOOGLE;
	public static boolean checkUpdates = true;
}
