/*
 * Watches the current home location and posts a big-picture notification when the server reports
 * new landscapes for it. start() subscribes to the LocationManager so that a home change moves the
 * update listener from the old LocationInfo to the new one. Each change event on the home
 * LocationInfo asks the LocationManager which landscapes are new, marks them notified, and has
 * Picasso load the first one's thumbnail. The loaded bitmap goes to showNotification, which posts
 * under a fixed id, so a newer notification replaces one still shown.
 */
package yo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.HostApp;
import yo.host.features.widget.WidgetFeatures;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.LandscapeServer;

/**
 * Creates notification about new landscapes published on server
 */

public class LandscapeNotificationController {
    /**
     * Created on the first notification on API 26 and later, then reused so the channel is
     * registered only once per controller.
     */
    private NotificationChannel channel;

    /**
     * The home location whose updates are watched; set by start() and replaced on each home
     * change, and null while the home id is unknown.
     */
    private LocationInfo locationInfo;

    private EventListener homeChangeListener = new EventListener() {

        @Override
        public void onEvent(Object event) {
            onHomeLocationChanged((Event)event);
        }


        public void onHomeLocationChanged(Event e) {
            LocationManager localeManager = HostApp.getInstance().getModel().getLocationManager();
            String homeId = localeManager.resolveHomeId();
            // The home did not actually change, so the existing subscription is kept.
            if (locationInfo != null && Utils.equal(locationInfo.getId(), homeId)) return;
            // Detaching first stops updates for the previous home from triggering notifications.
            if (locationInfo != null) locationInfo.onChange.remove(serverInfoListener);
            // Unlike start(), an unknown home id is not fatal; no listener is attached until a
            // known home is set.
            locationInfo = LocationInfoCollection.geti().get(homeId);
            if (locationInfo == null) return;
            locationInfo.onChange.add(serverInfoListener);
        }
    };

    /**
     * Kept in a field because Picasso holds targets weakly, so a local target could be collected
     * before the bitmap arrives; if the load fails, no notification is shown.
     */
    private Target bitmapTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showNotification(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    private EventListener serverInfoListener = event -> onServerLocationInfoUpdate((Event)event);

    private final Context context;

    public LandscapeNotificationController(Context context) {
        this.context = context;
    }

    /**
     * Must be called before any notification can appear; it throws when the home id has no
     * LocationInfo, after the home-change listener has already been added.
     */
    public void start() {
        LocationManager localeManager = HostApp.getInstance().getModel().getLocationManager();
        localeManager.onChange.add(homeChangeListener);
        String homeId = localeManager.resolveHomeId();
        locationInfo = LocationInfoCollection.geti().get(homeId);
        if (locationInfo == null) {
            throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeId);
        }
        locationInfo.onChange.add(serverInfoListener);
    }

    private void onServerLocationInfoUpdate(Event e) {
        // With the feature off, nothing is looked up or marked, so those landscapes can still be
        // reported once it is enabled.
        if (!WidgetFeatures.isLandscapeNotificationEnabled()) return;
        LocationManager localeManager = HostApp.getInstance().getModel().getLocationManager();
        String homeId = localeManager.resolveHomeId();
        String[] newLandscapeIds = localeManager.findLandscapesToNotifyAbout(homeId);

        boolean notify = newLandscapeIds.length != 0;

        Logger.logDebug("handleServerLocationInfoUpdate: notify=" + notify);

        // Landscapes are marked right after the thumbnail request is made; the bitmap arrives
        // later and asynchronously.
        if (notify) {
            loadThumbnail(newLandscapeIds);
            localeManager.markAllLandscapesNotified(homeId);
        }
    }

    private void loadThumbnail(String[] landscapeIdList) {
        // Only the first new landscape's thumbnail is shown; the caller guarantees the array is
        // not empty.
        String landscapeId = landscapeIdList[0];
        String rawUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId);
        Picasso.get().load(rawUrl).into(bitmapTarget);
    }

    private void showNotification(Bitmap pictureBitmap) {
        Context context = RsSystemContext.getInstance().getContext();

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

        // The home is resolved again at display time, and a missing LocationInfo silently skips
        // the notification.
        String homeId = HostApp.getInstance().getModel().getLocationManager().resolveHomeId();
        LocationInfo locationInfo = LocationInfoCollection.geti().get(homeId);
        if (locationInfo == null) return;

        String title = locationInfo.formatTitle() + ". " + Platform.translate("New landscapes added");
        style.setBigContentTitle(title);
        Drawable largeIcon = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);
        // The launcher icon is drawn into a bitmap of its intrinsic size because bigLargeIcon
        // takes a Bitmap, while a mipmap may load as a drawable that is not bitmap-backed.
        Bitmap largeIconBitmap = Bitmap.createBitmap(
                largeIcon.getIntrinsicWidth(),
                largeIcon.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        largeIconBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(largeIconBitmap);
        largeIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        largeIcon.draw(canvas);
        style.bigLargeIcon(largeIconBitmap);

        style.bigPicture(pictureBitmap);
        style.setSummaryText(title);
        notification.setStyle(style);

        int iconId = R.drawable.ic_yowindow_transparent;

        notification.setSmallIcon(iconId);
        notification.setContentTitle(title);
        notification.setPriority(Notification.PRIORITY_HIGH);
        notification.setAutoCancel(true);
        // Notification channels exist only from API 26; older versions ignore them and use the
        // priority set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                String channelId = "landscapes";
                String channelName = Platform.translate("New landscapes added");
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            notification.setChannelId("landscapes");
        }
        Intent intent = yo.activity.AlarmIntents.createMainIntent(context);
        intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        // Request code 33 keeps this tap action separate from other PendingIntents in the app.
        notification.setContentIntent(PendingIntent.getActivity(context, 33, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // A fixed id of 31 means each new landscape notification replaces the previous one instead
        // of stacking.
        int ID = 31;
        manager.notify(ID, notification.build());
    }
}
