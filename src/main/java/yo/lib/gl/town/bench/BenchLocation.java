package yo.lib.gl.town.bench;

import yo.lib.gl.town.street.StreetLocation;

/**
 * The last stop of a route to a bench: the seat itself.
 */
public class BenchLocation extends StreetLocation {
	public final BenchSeat seat;

	public BenchLocation(BenchSeat seat) {
		this.seat = seat;
		this.x = seat.getX();
	}
}
