package yo.host.model;

import android.content.Context;

/**
 * The store this installation came from; HostApp sets it at start.
 */
public class StoreInfo {
	public static Store.StoreType store = Store.StoreType.GOOGLE;

	public static void init(Context context) {
		String installer = null;
		try {
			installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (IllegalArgumentException e) {
			// not installed through a package manager
		}
		store = Store.detect(installer);
		Distribution.store = store;
		// the beta distribution looks for its updates itself; the stores update their own installs
		Distribution.checkUpdates = store == Store.StoreType.BETA;
		HostInfo.store = store;
	}
}
