package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

/**
 * Makes what a tap on a forecast day does.
 */
public interface ForecastIntentFactory {
	PendingIntent createDayPendingIntent(int itemIndex, boolean isLiveItem, LocationInfo locationInfo, long momentTime);
}
