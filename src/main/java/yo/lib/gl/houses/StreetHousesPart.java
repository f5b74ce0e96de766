/*
 * Groups the front-line houses and the flag as child parts, and on attach adds two benches with a
 * controller per bench that links a house door to the street. The park controller gets the living
 * house's door and a park gate, the town controller the attic house's door and a town gate; a gate
 * is handed to the men controller only when the context is the americana one. street and both
 * doors must be set before attach, or no benches are made.
 */
package yo.lib.gl.houses;

import yo.lib.gl.landscape.town.common.LandscapeContext;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.street.DoorLocation;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.Street;

/**
 * The houses of the front line along the street, with the benches in front of two of them; their
 * doors are gates through which the town's men come and go.
 */
public class StreetHousesPart extends LandscapePart {
	public Street street;
	public final LivingHousePart livingHouse = new LivingHousePart("livingHouse", 245);
	public final AtticHousePart atticHouse = new AtticHousePart("atticHouse", 245);
	public final ValentineHouse valentineHouse = new ValentineHouse("valentineHouse", 245);
	public final EmptyLivingHousePart emptyHouse = new EmptyLivingHousePart("emptyHouse", 245);
	public final SwitchableFlagPart flag = new SwitchableFlagPart("switchableFlag", 245);

	private final LandscapeContext myContext;
	private BenchPart myParkBench;
	private BenchPart myTownBench;
	private BenchDoorController myParkController;
	private BenchDoorController myTownController;

	public StreetHousesPart(LandscapeContext context) {
		super("streetHouses");
		myContext = context;
		add(livingHouse);
		add(atticHouse);
		add(valentineHouse);
		add(emptyHouse);
		add(flag);
	}

	@Override
	protected void doAttach() {
		// Runs at most once: a set park controller means the benches exist already; without a
		// street or either door there is nothing to hook up, and the attach does nothing.
		if (myParkController != null || street == null || livingHouse.door == null || atticHouse.door == null) return;
		float s = getVectorScale();
		// Benches stand 4 units in front of the street's z1, their x span given in vector units
		// scaled to the view, e.g. 90 to 120 times the vector scale.
		myParkBench = new BenchPart("parkBench", street.z1 - 4, new float[] {90 * s, 120 * s});
		add(myParkBench);
		myTownBench = new BenchPart("townBench", street.z1 - 4, new float[] {350 * s, 380 * s});
		add(myTownBench);
		myParkController = createController(livingHouse.door, myParkBench, "park");
		myTownController = createController(atticHouse.door, myTownBench, "town");
	}

	private BenchDoorController createController(yo.lib.gl.town.house.Door door, BenchPart bench, String id) {
		DoorLocation doorLocation = new DoorLocation();
		doorLocation.door = door;
		doorLocation.road = street;
		doorLocation.x = door.enterScreenPoint.x;
		doorLocation.z = street.z1;
		BenchDoorController controller;
		if ("park".equals(id)) {
			controller = new BenchDoorController(street, bench, doorLocation, null, street.z1);
			ParkGateLocation gate = new ParkGateLocation(new ParkGateController(livingHouse, street, controller), id);
			// The controller and its gate refer to each other, so the gate is set on the
			// controller after both exist and before attach.
			controller.gateLocation = gate;
			addGate(gate);
		}
		else {
			controller = new BenchDoorController(street, bench, doorLocation, null, street.z1);
			TownGateLocation gate = new TownGateLocation(new TownGateController(atticHouse, street, controller), id);
			controller.gateLocation = gate;
			addGate(gate);
		}
		controller.attach();
		return controller;
	}

	private void addGate(yo.lib.gl.town.street.GateLocation gate) {
		if (myContext instanceof yo.lib.gl.landscapes.americana.street.LandscapeContext) {
			MenController men = ((yo.lib.gl.landscapes.americana.street.LandscapeContext) myContext).getMenController();
			men.addGate(gate);
		}
	}
}
