package yo.lib.gl.ui.inspector.phone;

import java.util.ArrayList;

import rs.lib.locale.Platform;
import rs.lib.units.UnitSystemManager;

import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Weather details on the phone: the place and time, then temperature, feels-like, sky, wind,
 * humidity and pressure, the rows the weather has.
 */
public class PhoneInspector extends Inspector {
	private final MomentModel myModel;

	public PhoneInspector(MomentModel model) {
		myModel = model;
		name = "phoneInspector";
	}

	@Override
	protected void doFillRows(ArrayList<String> rows, boolean withCrumbs) {
		if (withCrumbs) {
			rows.add(myModel.location.getInfo().formatTitle() + ", " + TimeIndicator.formatMoment(myModel.moment));
		}
		MomentWeather w = myModel.weather;
		// a limited forecast (free edition) is not shown; live weather always is
		if (w == null || !w.have || w.getLimited() && !myModel.moment.isLive()) {
			rows.add(Platform.translate("Weather unavailable"));
			return;
		}
		rows.add(WeatherUtil.formatTemperature(w, true));
		rows.add(WeatherUtil.formatFeelsLike(w));
		if (w.sky != null && w.sky.clouds.getValue() != null) {
			rows.add(Platform.translate(w.sky.clouds.getValue()));
		}
		if (w.wind != null && !Float.isNaN(w.wind.speed.getValue())) {
			rows.add(Platform.translate("Wind") + " " + UnitSystemManager.getInstance().format("wind_speed", w.wind.speed.getValue(), true) + " "
				+ WeatherUtil.formatWindDirection(w.wind.direction.getValue(), true, true));
		}
		if (w.humidity != null && !Float.isNaN(w.humidity.getValue())) {
			rows.add(Platform.translate("Humidity") + " " + Math.round(w.humidity.getValue()) + "%");
		}
	}
}
