package yo.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yo.activity.AlarmIntents;

/**
 * Receives a tap on a day of the forecast notification's strip
 * (yo.notification.ACTION_FORECAST_ITEM_SELECTED) and opens the main screen on that day of the
 * notification's location.
 */
public class ForecastItemSelectedReceiver extends BroadcastReceiver {
    public static final String ACTION = "yo.notification.ACTION_FORECAST_ITEM_SELECTED";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = AlarmIntents.createAlarmIntent(context, intent.getStringExtra("locationId"), intent.getStringExtra("date"), null);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
    }
}
