package yo.widget.small;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.RsSystemContext;
import rs.lib.android.ui.DisplayUtil;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

import yo.activity.AlarmIntents;
import yo.app.R;
import yo.host.HostApp;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetController;
import yo.widget.WidgetIcons;
import yo.widget.WidgetInfo;
import yo.widget.small.layout.MiniWidgetSizer;

/**
 * The mini home-screen widget: the weather icon and the temperature of its place, the
 * "locationId" of the widget's options (home when it has none). Each widget is an entry of the
 * WidgetController, for which the weather jobs are planned; a tap opens the main screen on the
 * place.
 */
public class MiniWidgetProvider extends AppWidgetProvider {
    public static final String EXTRA_LOCATION_ID = "locationId";
    /**
     * The entries' layout id: the mini widget shows no forecast.
     */
    public static final int LAYOUT_ID = 1;
    private static final String ICON_STYLE = "plain";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        WidgetController controller = HostApp.geti().getModel().getWidgetController();
        for (int id : appWidgetIds) {
            String locationId = manager.getAppWidgetOptions(id).getString(EXTRA_LOCATION_ID, Location.ID_HOME);
            controller.add(new WidgetInfo(id, locationId, LAYOUT_ID));
            update(context, manager, id, locationId);
        }
    }

    /**
     * Draws a place's widgets again when its current weather is loaded.
     */
    private static final EventListener<Event> onWeatherChange = e -> {
        WeatherCache.WeatherChangeEvent change = (WeatherCache.WeatherChangeEvent) e;
        for (WidgetInfo info : HostApp.geti().getModel().getWidgetController().getWidgetInfos()) {
            if (info.layoutId == LAYOUT_ID && "current".equals(change.requestId) && Utils.equal(change.locationId, HostApp.geti().getModel().getLocationManager().resolveId(info.locationId))) {
                redraw(info);
            }
        }
    };

    /**
     * Draws the home widgets again when home moves to another place.
     */
    private static final EventListener<Event> onLocationManagerChange = e -> updateAll(true);

    /**
     * Draws every mini widget again when the options change: the temperature in the unit system
     * chosen.
     */
    private static final EventListener<Event> onOptionsChange = e -> updateAll(false);

    /**
     * Loads a mini widget's current weather where the one at hand is not of the provider and station
     * now chosen, in the settings or in its place's properties; onWeatherChange then draws the widget.
     */
    private static final EventListener<Event> onProviderChange = e -> RsSystemContext.getInstance().dispatcher.post(() -> {
        LocationManager lm = HostApp.geti().getModel().getLocationManager();
        for (WidgetInfo info : HostApp.geti().getModel().getWidgetController().getWidgetInfos()) {
            if (info.layoutId != LAYOUT_ID || lm.resolveId(info.locationId) == null) continue;
            WeatherRequest request = lm.createWeatherRequest(info.locationId, "current");
            WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(request, false);
            if (entity != null && Utils.equal(entity.getStationId(), request.getStationId())) {
                // the weather at hand is the one now chosen: it is drawn
                redraw(info);
                continue;
            }
            if (WeatherManager.geti().isLoading(request.getLocationId(), "current", request.getProviderId())) continue;
            request.background = true;
            // the cache keeps one entry a provider, whatever its station
            request.ignoreLocalCache = entity != null;
            new WeatherLoadTask(request).start();
        }
    });

    private static void redraw(WidgetInfo info) {
        update(HostApp.geti(), AppWidgetManager.getInstance(HostApp.geti()), info.id, info.locationId);
    }

    private static void updateAll(boolean homeOnly) {
        for (WidgetInfo info : HostApp.geti().getModel().getWidgetController().getWidgetInfos()) {
            if (info.layoutId == LAYOUT_ID && (!homeOnly || Location.ID_HOME.equals(info.locationId))) {
                redraw(info);
            }
        }
    }

    /**
     * At the process's start, before the jobs are planned: the controller keeps its entries in
     * memory only, so they are made again from the widgets the system has placed.
     */
    public static void start(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        new MiniWidgetProvider().onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, MiniWidgetProvider.class)));
        WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
        HostApp.geti().getModel().getLocationManager().onChange.add(onLocationManagerChange);
        Options.getRead().onChange.add(onOptionsChange);
        WeatherManager.geti().onProviderChange.add(onProviderChange);
        LocationInfoCollection infos = LocationInfoCollection.geti();
        infos.onInfoAdded.add(info -> info.onChange.add(onProviderChange));
        for (String id : infos.cloneCollectedIds()) {
            infos.get(id).onChange.add(onProviderChange);
        }
    }

    /**
     * A resized widget is drawn again at once, its font fitted to the new width.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int appWidgetId, Bundle newOptions) {
        update(context, manager, appWidgetId, manager.getAppWidgetOptions(appWidgetId).getString(EXTRA_LOCATION_ID, Location.ID_HOME));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetController controller = HostApp.geti().getModel().getWidgetController();
        for (int id : appWidgetIds) {
            controller.remove(id);
        }
    }

    private static void update(Context context, AppWidgetManager manager, int id, String locationId) {
        String resolvedId = HostApp.geti().getModel().getLocationManager().resolveId(locationId);
        if (resolvedId == null) {
            manager.updateAppWidget(id, createViews(context, manager, id, locationId, null, null));
            return;
        }
        WeatherRequest request = HostApp.geti().getModel().getLocationManager().createWeatherRequest(locationId, "current");
        WeatherManager.geti().getCache().asyncRequestEntity(request, entity -> {
            MomentWeather weather = null;
            if (entity != null && entity.getWeatherModel() instanceof CurrentWeatherModel) {
                weather = ((CurrentWeatherModel) entity.getWeatherModel()).weather;
            }
            manager.updateAppWidget(id, createViews(context, manager, id, locationId, LocationInfoCollection.geti().get(resolvedId), weather));
        });
    }

    private static RemoteViews createViews(Context context, AppWidgetManager manager, int id, String locationId, LocationInfo info, MomentWeather weather) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.mini_widget_layout);
        String temperature = WeatherUtil.formatTemperature(weather, false, true);
        rv.setTextViewText(R.id.temperature, temperature);
        Bundle options = manager.getAppWidgetOptions(id);
        MiniWidgetSizer sizer = new MiniWidgetSizer();
        sizer.text = temperature;
        sizer.availableWidth = DisplayUtil.dpToPx(context, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));
        sizer.updateFontSize();
        rv.setTextViewTextSize(R.id.temperature, TypedValue.COMPLEX_UNIT_DIP, sizer.getFontSize());

        int iconIndex = WeatherIcon.UNSUPPORTED;
        if (weather != null && info != null) {
            SunMoonStateComputer sunMoon = new SunMoonStateComputer();
            sunMoon.setTime(TimeUtils.getCurrentTime());
            boolean isNight = sunMoon.getSunMoonState(info.getEarthPosition()).altitude < 0;
            iconIndex = HostApp.geti().getModel().getWeatherIconPicker().pickForDayTime(weather, isNight);
        }
        if (iconIndex == WeatherIcon.UNSUPPORTED) {
            rv.setViewVisibility(R.id.weather_icon, View.INVISIBLE);
        } else {
            rv.setViewVisibility(R.id.weather_icon, View.VISIBLE);
            rv.setImageViewResource(R.id.weather_icon, WidgetIcons.getIconOffset(ICON_STYLE) + iconIndex);
        }

        PendingIntent open = PendingIntent.getActivity(context, id, AlarmIntents.createAlarmIntent(context, locationId, null, null),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.mini_widget_layout, open);
        return rv;
    }
}
