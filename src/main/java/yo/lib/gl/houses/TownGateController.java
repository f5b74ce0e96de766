package yo.lib.gl.houses;

import yo.lib.gl.town.street.Street;

/**
 * The town gate by a house: men come out of the house door onto the street, or sit on the bench
 * in front (scriptFactory decides).
 */
public class TownGateController {
	public final AtticHousePart part;
	public final Street street;
	public final BenchDoorController scriptFactory;

	public TownGateController(AtticHousePart part, Street street, BenchDoorController scriptFactory) {
		this.part = part;
		this.street = street;
		this.scriptFactory = scriptFactory;
	}
}
