package yo.lib.model.location;

/**
 * What changed in the LocationManager since the last apply().
 */
public class LocationManagerDelta {
	public boolean all;
	public boolean home;
	public boolean recents;
	public boolean selection;
}
