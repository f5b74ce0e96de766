/*
 * Keeps the walking men of one street life and holds its gates and a Router. Walkers come from a
 * ManFactory and each one leaves the land by a ManRouteScript. He is removed from the context when
 * that script finishes. Men can also be seated in cafe chairs. randomiseRouteFinish picks a free
 * gate other than the start and falls back to a place just past one end of the street.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;
import java.util.Random;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;

/**
 * The men walking the town: each comes out of a gate, walks a route to another gate and goes in;
 * a few sit at the cafe.
 */
public class MenController {
	private final LandscapeContext myContext;
	private final ManFactory myFactory;
	private final Router myRouter = new Router();
	private final Random myRandom = new Random();
	private final ArrayList<GateLocation> myGates = new ArrayList<>();

	public MenController(LandscapeContext context) {
		myContext = context;
		myFactory = new ManFactory(context);
	}

	public ManFactory getFactory() {
		return myFactory;
	}

	public Router getRouter() {
		return myRouter;
	}

	public void addGate(GateLocation gate) {
		myGates.add(gate);
	}

	public ArrayList<GateLocation> getGates() {
		return myGates;
	}

	/**
	 * Another gate than the start, or a place along the street when there is none.
	 */
	public StreetLocation randomiseRouteFinish(Man man, GateLocation start) {
		ArrayList<GateLocation> others = new ArrayList<>();
		for (GateLocation gate : myGates) {
			// Busy gates are skipped so that a gate has only one man passing, and the start gate
			// is left out.
			if (gate != start && !gate.isBusy()) others.add(gate);
		}
		if (!others.isEmpty()) return others.get(myRandom.nextInt(others.size()));
		StreetLocation location = new StreetLocation();
		location.road = start.road;
		float width = myContext.getStreetWidth();
		// One tenth of the width beyond either end; e.g. width 1000 gives x -100 or 1100, so the
		// walker leaves the view.
		location.x = myRandom.nextBoolean() ? -0.1f * width : 1.1f * width;
		return location;
	}

	/**
	 * Brings men onto the streets until count of them walk.
	 */
	public void saturate(int count) {
		int walking = myContext.countActors(Man.class);
		// Only the gap is filled: with 3 men and count 5, two walkers are spawned; at or above
		// count nothing happens.
		for (int i = walking; i < count; i++) {
			spawnWalker();
		}
	}

	public Man spawnWalker() {
		Man man = myFactory.createMan("new_man");
		Street street = myContext.streets.isEmpty() ? null : myContext.streets.get(myRandom.nextInt(myContext.streets.size()));
		float width = myContext.getStreetWidth();
		man.setX(myRandom.nextFloat() * width);
		if (street != null) man.setZ(street.randomiseZ());
		man.setDirection(myRandom.nextBoolean() ? 1 : 2);
		myContext.addActor(man);
		ArrayList<StreetLocation> route = new ArrayList<>();
		StreetLocation end = new StreetLocation();
		// Direction 1 walks toward lower x, so he heads for the left exit; direction 2 heads
		// right.
		end.x = man.getDirection() == 1 ? -0.1f * width : 1.1f * width;
		route.add(end);
		ManRouteScript script = new ManRouteScript(man, route);
		// He starts where he was placed instead of snapping to the route's only place, which lies
		// off the land.
		script.startFromCurrentLocation = true;
		// Removing him at the end keeps saturate's count to men still on the street.
		script.onFinishCallback = s -> myContext.removeActor(man);
		man.runScript(script);
		return man;
	}

	public Man spawnManInChair(CafeChairLocation chair) {
		Man man = myFactory.createMan("new_man");
		man.canSitFront = false;
		man.getBody().selectArmature("Sit");
		man.selectStreetLocation(chair);
		chair.man = man;
		myContext.addActor(man);
		return man;
	}
}
