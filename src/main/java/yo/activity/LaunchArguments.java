package yo.activity;

/**
 * How the app was launched: the location and the local day and time to open (0 for live), and
 * whether a post-splash ad may follow the wait screen.
 */
public class LaunchArguments {
	public String locationId;
	public long localDay;
	public long localTime;
	public boolean interstitialAllowed;

	public LaunchArguments() {
	}
}
