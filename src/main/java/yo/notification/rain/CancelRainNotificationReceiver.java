package yo.notification.rain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import rs.lib.Logger;

/**
 * Takes the rain notification down: sent by the controller when the rain is gone or the feature
 * is turned off, and by the noon alarm.
 */
public class CancelRainNotificationReceiver extends BroadcastReceiver {
    /**
     * The id the rain notification is posted with.
     */
    public static final int NOTIFICATION_ID = 32;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logWithTag("CancelRainNotificationReceiver", "onReceive");
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }
}
