package yo.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.Logger;
import yo.host.Host;

/**
 * The morning alarm of the rain check: hands it to the controller once the host is ready.
 */
public class RainCheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logWithTag("RainCheckAlarmReceiver", "onReceive");
        Host.geti().onReady(() -> Host.geti().getRainNotificationController().onAutomaticCheck());
    }
}
