package rs.lib.lock;

import rs.lib.net.InternetAccessLock;

/**
 * The app's locks as one state, for reports: locked while internet access is locked.
 */
public class AppLock {
	public static boolean isLocked() {
		return InternetAccessLock.isLocked();
	}
}
