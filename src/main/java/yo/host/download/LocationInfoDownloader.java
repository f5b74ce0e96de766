package yo.host.download;

import android.content.Context;
import android.location.Location;

import rs.lib.AutoRepeater;

/**
 * Downloads the location info of a device fix. One download at a time; a busy downloader is
 * cancelled before the next fix is handed to it.
 */
public abstract class LocationInfoDownloader {
	protected Context context;
	protected AutoRepeater taskQueue;
	protected boolean receiverRegistered = false;

	public abstract void download(Location location, boolean asap);

	public abstract void cancel();

	/**
	 * The fix being downloaded, null when idle.
	 */
	public abstract Location getLocation();

	public abstract boolean isBusy();

	public boolean isRunning() {
		return isBusy();
	}
}
