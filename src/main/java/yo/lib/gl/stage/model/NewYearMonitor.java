package yo.lib.gl.stage.model;

import java.util.Calendar;
import java.util.TimeZone;

import rs.lib.event.Event;
import rs.lib.event.Signal;

import yo.lib.model.location.moment.MomentModel;

/**
 * Tells when new year garlands are up: from the 15th of December to the 15th of January, local
 * time of the location.
 */
public class NewYearMonitor {
	public Signal<Event> onGarlandsVisibleChange = new Signal<>();

	private final MomentModel myMomentModel;
	private boolean myShowGarlands = false;

	public NewYearMonitor(MomentModel momentModel) {
		myMomentModel = momentModel;
	}

	void update() {
		boolean value = isGarlandsDate(myMomentModel.moment.getLocalTime());
		if (myShowGarlands == value) return;
		myShowGarlands = value;
		onGarlandsVisibleChange.dispatch(null);
	}

	public boolean toShowGarlands() {
		return myShowGarlands;
	}

	public static boolean isGarlandsDate(long localTime) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(localTime);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		return (month == Calendar.DECEMBER && day >= 15) || (month == Calendar.JANUARY && day <= 15);
	}
}
