package yo.host.download;

import android.location.Location;

import yo.host.HostApp;
import yo.host.job.JobsController;

/**
 * Downloads the location info of a fix while the app is in the background: the download runs as
 * a scheduled job (DownloadGeoLocationInfoJobService), which the system starts when the network
 * is there.
 */
public class BackgroundLocationInfoDownloader extends LocationInfoDownloader {
	private Location myLocation;

	@Override
	public void download(Location location, boolean asap) {
		myLocation = location;
		getJobsController().downloadGeoLocationInfo(location.getLatitude(), location.getLongitude(), "backgroundDownloader");
	}

	@Override
	public void cancel() {
		myLocation = null;
		getJobsController().cancelGeoLocationJob();
	}

	@Override
	public Location getLocation() {
		return isBusy() ? myLocation : null;
	}

	@Override
	public boolean isBusy() {
		return myLocation != null && getJobsController().hasGeoLocationJob();
	}

	private JobsController getJobsController() {
		return HostApp.geti().getJobsController();
	}
}
