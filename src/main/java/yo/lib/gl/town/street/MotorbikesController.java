/*
 * Builds a motorbike with a seated rider. A Harley is randomised, and a man from the men
 * controller's factory is given the BIKER role and a held sitting pose. He is then placed on the
 * bike.
 */
package yo.lib.gl.town.street;

import yo.lib.gl.landscapes.americana.street.LandscapeContext;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.NewMan;
import yo.lib.gl.town.motorbike.Harley;
import yo.lib.gl.town.motorbike.Motorbike;

/**
 * Motorbikes riding through the town, each with a driver.
 */
public class MotorbikesController {
	public static final String HARLEY = "harley";

	private final LandscapeContext myContext;

	public MotorbikesController(LandscapeContext context) {
		myContext = context;
	}

	public Motorbike randomise(String kind) {
		// Any kind gives a Harley.
		Motorbike bike = new Harley(myContext);
		bike.randomise();
		Man driver = myContext.getMenController().getFactory().createMan("new_man");
		driver.role = NewMan.BIKER;
		driver.canBeBig = false;
		// gotoAndStop holds the Sit armature on the harley_driver pose instead of playing it.
		driver.getBody().selectArmature("Sit").getAnimation().gotoAndStop("harley_driver");
		bike.selectDriver(driver);
		return bike;
	}
}
