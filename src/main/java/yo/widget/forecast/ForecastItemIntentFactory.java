package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

/**
 * Makes what a tap on a forecast time item does.
 */
public interface ForecastItemIntentFactory {
	PendingIntent createItemPendingIntent(int itemIndex, boolean isLiveItem, LocationInfo locationInfo, long momentTime);
}
