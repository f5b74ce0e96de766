package yo.lib.gl.houses;

import yo.lib.gl.town.street.Street;

/**
 * The park gate by a house: men come out of the house door onto the street, or sit on the bench
 * in front (scriptFactory decides).
 */
public class ParkGateController {
	public final LivingHousePart part;
	public final Street street;
	public final BenchDoorController scriptFactory;

	public ParkGateController(LivingHousePart part, Street street, BenchDoorController scriptFactory) {
		this.part = part;
		this.street = street;
		this.scriptFactory = scriptFactory;
	}
}
