/*
 * Shows or removes home's ongoing notification as the host's switch says, and reposts it on
 * weather and option changes. When the switch turns on, update builds a home Location, its
 * ForecastProvider and a ForecastNotification. When it turns off, update tears them all down and
 * cancels the notification. post rebuilds the Android notification from the current
 * ForecastNotification, creating the channel first on Android 8 and later.
 */
package yo.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;
import yo.host.HostApp;
import yo.host.features.widget.WidgetFeatures;
import yo.lib.model.location.Location;
import yo.lib.model.repository.Options;

/**
 * The permanent notification with home's temperature and forecast: shown while the user has it
 * on, brought up to date when home's weather changes.
 */
public class OngoingNotificationController {
    public static final int NOTIFICATION_ID = 30;
    private static final String CHANNEL_ID = "ongoing";

    private final Context myContext;
    private Location myLocation;
    private ForecastProvider myProvider;
    private ForecastNotification myNotification;

    private final EventListener<Event> onSwitch = e -> update();
    private final EventListener<Event> onWeatherChange = e -> post();
    private final EventListener<Event> onOptionsChange = e -> {
        // the notification reads its theme when it is made: a new one follows a theme change
        if (myProvider != null) myNotification = new ForecastNotification(myProvider);
        post();
    };

    public OngoingNotificationController(Context context) {
        myContext = context;
    }

    public void start() {
        HostApp.geti().onOngoingNotificationSwitch.add(onSwitch);
        // the forecast strip is switched in the options
        Options.getRead().onChange.add(onOptionsChange);
        update();
    }

    private void update() {
        boolean enabled = HostApp.geti().isOngoingNotificationEnabled();
        // Nothing to do when the state already matches: a provider exists exactly while the
        // notification is enabled.
        if (enabled == (myProvider != null)) return;
        if (!enabled) {
            // Teardown runs the setup below in reverse order: listener, provider, location, then
            // the shown notification.
            myProvider.getMomentModel().onChange.remove(onWeatherChange);
            myProvider.dispose();
            myLocation.dispose();
            myProvider = null;
            myNotification = null;
            getManager().cancel(NOTIFICATION_ID);
            return;
        }
        myLocation = new Location(HostApp.geti().getModel().getLocationManager(), "ongoingNotification");
        myLocation.setId(Location.ID_HOME);
        myProvider = new ForecastProvider(myLocation);
        myNotification = new ForecastNotification(myProvider);
        myProvider.getMomentModel().onChange.add(onWeatherChange);
        myLocation.apply();
        // Posts at once rather than waiting for a weather change event.
        post();
    }

    public ForecastNotification getNotification() {
        return myNotification;
    }

    private NotificationManager getManager() {
        return (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void post() {
        if (myNotification == null) return;
        NotificationManager manager = getManager();
        // The channel is created, with low importance, by the first post that finds it missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, Platform.translate("Temperature in the status bar"), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(myContext, CHANNEL_ID);
        // An ongoing notification cannot be swiped away by the user.
        builder.setOngoing(true);
        builder.setShowWhen(false);
        // The expanded form follows the widget forecast option, which is read again on every post.
        myNotification.setExpanded(WidgetFeatures.isForecastEnabled());
        myNotification.addCurrentWeatherSection(builder);
        // Reusing NOTIFICATION_ID replaces the shown notification instead of adding another.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
