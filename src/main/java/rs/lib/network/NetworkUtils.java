package rs.lib.network;

import rs.lib.RsSystemContext;
import rs.lib.net.InternetAccessLock;

public class NetworkUtils {
	/**
	 * True when there is no network connection or internet access is locked.
	 */
	public static boolean isOffline() {
		return InternetAccessLock.isLocked() || !RsSystemContext.getInstance().isNetworkConnected();
	}
}
