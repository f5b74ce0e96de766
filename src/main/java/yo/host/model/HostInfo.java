/*
 * A global store type, GOOGLE until StoreInfo.init sets it.
 */
package yo.host.model;

public class HostInfo {
	public static Store.StoreType store = Store.StoreType.GOOGLE;
}
