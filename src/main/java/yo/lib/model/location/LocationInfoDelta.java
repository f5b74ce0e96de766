package yo.lib.model.location;

/**
 * What changed in a LocationInfo since the last apply().
 */
public class LocationInfoDelta {
	public boolean all;
	public boolean landscape;
	public boolean server;
	public boolean stationInfo;
}
