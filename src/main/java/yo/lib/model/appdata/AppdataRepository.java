package yo.lib.model.appdata;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloaded app data files and until when each is wanted; a file not marked again before its
 * time runs out may be purged.
 */
public class AppdataRepository {
	public static final long LANDSCAPE_EXPIRATION_AGE_MS = 30 * 24 * 3600 * 1000L;
	public static final long TEXTURE_EXPIRATION_AGE_MS = 30 * 24 * 3600 * 1000L;

	private final Map<String, Long> myExpirationGmt = new HashMap<>();

	/**
	 * Keeps the file at least expirationAgeMs from now.
	 */
	public synchronized void markFileUsage(String path, long expirationAgeMs) {
		long t = System.currentTimeMillis() + expirationAgeMs;
		Long old = myExpirationGmt.get(path);
		if (old == null || old < t) {
			myExpirationGmt.put(path, t);
		}
	}

	public synchronized boolean isExpired(String path, long gmt) {
		Long t = myExpirationGmt.get(path);
		return t == null || t < gmt;
	}
}
