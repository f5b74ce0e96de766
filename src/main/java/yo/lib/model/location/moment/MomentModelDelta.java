package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

/**
 * What changed in a MomentModel since the last apply(). astro: the sun and moon may have moved
 * (the moment or the place changed); location: the location's own delta, when it changed.
 */
public class MomentModelDelta {
	public boolean all;
	public boolean moment;
	public boolean weather;
	public boolean day;
	public boolean astro;
	public LocationDelta location;
}
