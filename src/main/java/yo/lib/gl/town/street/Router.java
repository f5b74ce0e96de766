package yo.lib.gl.town.street;

import java.util.ArrayList;

/**
 * Routes of walkers: from a gate, along its street, to a finish place.
 */
public class Router {

	public void buildRoute(GateLocation start, StreetLocation finish, ArrayList<StreetLocation> out) {
		StreetLocation onStreet = new StreetLocation();
		onStreet.x = start.x;
		onStreet.road = finish.road != null ? finish.road : start.road;
		onStreet.z = onStreet.road != null ? onStreet.road.randomiseZ() : start.z;
		out.add(onStreet);
		StreetLocation alongStreet = new StreetLocation();
		alongStreet.x = finish.x;
		out.add(alongStreet);
		out.add(finish);
	}
}
