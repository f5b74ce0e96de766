/*
 * Computes the sun and moon state for the moment model's GMT time at the location's earth
 * position. The location supplies the computer and its position. When the location or its info is
 * missing, update keeps the previous state, so sunMoonState stays null until the first update that
 * has a location.
 */
package yo.lib.gl.stage.model;

import rs.lib.astro.SunMoonState;
import rs.lib.astro.SunMoonStateComputer;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * Sun and moon positions at the moment shown on the stage.
 */
public class AstroModel {
	public SunMoonState sunMoonState;

	private final MomentModel myMomentModel;

	public AstroModel(MomentModel momentModel) {
		myMomentModel = momentModel;
	}

	public void update() {
		Location location = myMomentModel.location;
		if (location == null || location.getInfo() == null) return;
		SunMoonStateComputer computer = location.requestSunMoonStateComputer();
		computer.setTime(myMomentModel.moment.getGmt());
		sunMoonState = computer.getSunMoonState(location.getInfo().getEarthPosition());
	}
}
