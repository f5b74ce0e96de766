/*
 * Builds the content of an ongoing weather notification from a ForecastProvider. The compact view
 * shows an icon, wind, location title, feels-like text and temperature. The expanded view is a
 * forecast strip from ForecastViewController, with that same current-weather row placed in its
 * current_weather_section container. The constructor wires the controller with a style and two
 * intent factories, so each day and hour cell gets its own PendingIntent whose request code comes
 * from the cell index. Callers set expanded and then call addCurrentWeatherSection(builder), which
 * fills the collapsed content and small icon first and then, only when expanded, the big content
 * view.
 */
package yo.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import rs.lib.RsSystemContext;
import rs.lib.android.ui.DisplayUtil;
import rs.lib.locale.Platform;
import rs.lib.time.TimeUtils;
import rs.lib.units.UnitConverter;
import rs.lib.units.UnitSystem;
import rs.lib.units.UnitSystemManager;
import rs.lib.units.Units;
import rs.lib.util.ScreenUtil;
import rs.lib.util.StringUtils;

import yo.activity.AlarmIntents;
import yo.app.R;
import yo.host.HostApp;
import yo.host.features.widget.WidgetFeatures;
import yo.host.features.widget.theme.ColorScheme;
import yo.host.ui.HostIntents;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.widget.util.RemoteViewsUtil;

public class ForecastNotification {
    private yo.notification.forecast.ForecastViewController forecast;
    /**
     * Read only by populateViews; addCurrentWeatherSection(RemoteViews) turns it on just while it
     * fills the expanded row and then turns it off again.
     */
    private boolean configureVisible;
    /**
     * False by default, so addCurrentWeatherSection(builder) sets only the collapsed content until
     * setExpanded(true) is called.
     */
    private boolean expanded;
    /**
     * Resolved once from the widget theme at construction and used by every later populateViews
     * call.
     */
    private final ColorScheme colorScheme;
    protected ForecastProvider provider;

    public ForecastNotification(ForecastProvider provider) {
        this.provider = provider;
        this.colorScheme = ColorScheme.forTheme(WidgetFeatures.getTheme());
        Context context = RsSystemContext.getInstance().getContext();
        // Builds the tap action for day cells; the controller passes the cell index, whether it is
        // the live cell, its location and the moment time.
        yo.widget.forecast.ForecastIntentFactory dayListener = new yo.widget.forecast.ForecastIntentFactory() {
            @Override
            public PendingIntent createDayPendingIntent(int itemIndex, boolean isLiveItem, LocationInfo li, long momentTime) {

                Context c = RsSystemContext.getInstance().getContext();
                PendingIntent pendingIntent;
                // The live cell opens the main screen when live location is on; otherwise it opens
                // the day view for momentTime, like a normal alarm intent.
                if (isLiveItem) {
                    if (isLiveLocationEnabled()) {
                        pendingIntent = createMainActivityIntent(c);
                    }
                    else {
                        pendingIntent = createDayActivityIntent(momentTime, getNextRequestCode(itemIndex));
                    }
                }
                else {
                    // Non-live day cells send a broadcast restricted to this package, carrying the
                    // location id, the cell index and the formatted date of the moment.
                    Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
                    intent.setPackage(c.getPackageName());
                    intent.putExtra("locationId", provider.getLocation().getId());
                    intent.putExtra("extra_item_id", itemIndex);
                    intent.putExtra("date", TimeUtils.formatDate(momentTime));
                    // The request code is itemIndex + 1 (cell 2 gets 3), so each cell keeps a
                    // separate PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of an
                    // existing matching one rather than keeping stale ones.
                    pendingIntent = PendingIntent.getBroadcast(c, getNextRequestCode(itemIndex), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                }

                return pendingIntent;
            }

            public PendingIntent createMainActivityIntent(Context context) {
                // Fixed request code 31, shared by every live cell that opens the main screen.
                return PendingIntent.getActivity(context, 31, HostIntents.createIntent(context, 2), PendingIntent.FLAG_UPDATE_CURRENT);
            }
        };
        // Hour cells are routed to createForecastItemIntent so they open the alarm activity at
        // that exact moment.
        yo.widget.forecast.ForecastItemIntentFactory itemListener =
                (int itemIndex, boolean isLiveItem, LocationInfo locationInfo, long momentTime) -> createForecastItemIntent(itemIndex, isLiveItem, locationInfo, momentTime);
        yo.notification.forecast.ForecastViewStyle style = createForecastStyle();
        this.forecast = new yo.notification.forecast.ForecastViewController(context, this.provider.getLocation(), this.provider.getForecastMomentModel(), style, dayListener, itemListener);
        this.forecast.setLiveLocationEnabled(isLiveLocationEnabled());
        // Screen width is converted from dp to pixels before it is handed to the controller.
        this.forecast.setWidth(DisplayUtil.dpToPx(context, ScreenUtil.getScreenWidth(context)));
        this.forecast.setMaxItemCount(8);
    }

    private PendingIntent createForecastItemIntent(int itemIndex, boolean isLiveItem, LocationInfo locationInfo,  long momentTime) {
        Context context = RsSystemContext.getInstance().getContext();
        // The same formatted moment is passed to the alarm intent and, when momentTime is
        // non-zero, added again as the "time" extra by addLocationExtras.
        String momentId = TimeUtils.formatDateTime(momentTime);

        Intent intent = AlarmIntents.createAlarmIntent(context, this.provider.getLocation().getId(), null, momentId);
        addLocationExtras(intent, locationInfo, momentTime);
        // Hour cells use itemIndex + 20 (cell 0 gets 20), a range separate from the day cells'
        // itemIndex + 1 codes.
        int requestCode = getItemRequestCode(itemIndex);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private boolean isLiveLocationEnabled() {
        return HostApp.getInstance().getModel().getLiveLocationSettings().isEnabled();
    }

    /**
     * Adds the location id and, when the moment time is set, the moment time
     * to the intent that opens the forecast for that moment.
     */
    protected void addLocationExtras(Intent intent, LocationInfo locationInfo, long momentTime) {
        intent.putExtra("locationId", provider.getLocation().getId());
        // A zero momentTime means there is no specific moment, so only the location id is added.
        if (momentTime != 0) {
            String momentId = TimeUtils.formatDateTime(momentTime);
            intent.putExtra("time", momentId);
        }
    }

    private yo.notification.forecast.ForecastViewStyle createForecastStyle() {
        yo.notification.forecast.ForecastViewStyle ss = new yo.notification.forecast.ForecastViewStyle();
        ss.timeCellLayoutId = R.layout.forecast_notification_time_cell;
        ss.liveDayCellLayoutId = R.layout.forecast_live_day_cell_layout;
        ss.dayCellLayoutId = R.layout.forecast_day_cell_layout;
        ss.borderVisible = false;
        ss.timeVisible = true;
        ss.layoutId = R.layout.forecast_notification_layout;
        ss.separatorVisible = true;
        ss.separatorColor = 570425343;
        int color = yo.notification.forecast.ForecastViewController.TEXT_COLOR | -16777216;
        ss.textColor = color;

        Context context = RsSystemContext.getInstance().getContext();
        ss.cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
        ss.liveCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);
        int availW = ScreenUtil.getScreenWidth(context);
        if (context.getResources().getBoolean(R.bool.large_screen)) {
            // On large screens only 55% of the width is used, e.g. 800 dp becomes 440 dp before
            // conversion to pixels.
            availW = Math.round(0.55F * (float)availW);
        }

        int cellCount = DisplayUtil.dpToPx(context, availW);
        // Cells after the live cell are counted in whole cell widths, capped at 10, plus one for
        // the live cell; e.g. 1080 px, live cell 200 px, cell 100 px gives 880 / 100 = 8, then
        // min(8, 10) + 1 = 9.
        ss.cellCount = Math.min((cellCount - ss.liveCellWidth - 0) / ss.cellWidth, 10) + 1;

        ss.iconColorName = "color";
        String timeOfDay = WidgetFeatures.getTheme();
        ColorScheme timeOfDayColorScheme = ColorScheme.forTheme(timeOfDay);
        ss.backgroundColor = timeOfDayColorScheme.backgroundColor;
        ss.secondaryTextColor = timeOfDayColorScheme.secondaryTextColor;

        // Any theme other than "night" takes the default branch; "night" also switches the icon
        // set name to "colorBright".
        switch(timeOfDay) {
            case "day":
            default:
                ss.accentColor = -10122588;
                break;
            case "night":
                ss.accentColor = -10122588;
                ss.iconColorName = "colorBright";
        }

        return ss;
    }

    private PendingIntent createDayActivityIntent(long dayMillis, int requestCode) {
        Context c = RsSystemContext.getInstance().getContext();
        String ymd = TimeUtils.formatDate(dayMillis);
        Intent dayIntent = AlarmIntents.createAlarmIntent(c, this.provider.getLocation().getId(), ymd, null);
        return PendingIntent.getActivity(c, requestCode, dayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void addCurrentWeatherSection(NotificationCompat.Builder builder) {
        setContent(builder);
        if (this.expanded) {
            // The forecast strip is rebuilt on each call, and the current-weather row is inserted
            // into it before it becomes the big content view.
            RemoteViews rv = this.forecast.createRemoteViews();
            addCurrentWeatherSection(rv);
            builder.setCustomBigContentView(rv);
        }

    }

    private void addCurrentWeatherSection(RemoteViews builderView){
        Context c = RsSystemContext.getInstance().getContext();
        RemoteViews currentWeatherView = new RemoteViews(c.getPackageName(), R.layout.notification_layout);
        // The configure button is shown only inside the expanded row, and the flag is reset
        // afterwards so later compact views hide it.
        this.setConfigureVisible(true);
        this.populateViews(currentWeatherView);
        // Clearing the container first stops rows from piling up when the same RemoteViews is
        // filled more than once.
        builderView.removeAllViews(R.id.current_weather_section);
        builderView.addView(R.id.current_weather_section, currentWeatherView);
        this.setConfigureVisible(false);
    }

    public void setContent(NotificationCompat.Builder builder) {
        builder.setContent(this.createStandardView());
        builder.setSmallIcon(this.getIconId());
    }

    protected void populateViews(RemoteViews rv) {
        Context c = RsSystemContext.getInstance().getContext();
        MomentModel momentModel = this.provider.getMomentModel();
        MomentWeather mw = momentModel.weather;
        // When the picker returns -1 the app icon drawable is used instead of a numbered weather
        // icon.
        int iconIndex = HostApp.getInstance().getModel().getWeatherIconPicker().pickForDayTime(mw, momentModel.isNight());
        String iconId;
        if (iconIndex != -1) {
            iconId = "weather_icons_color_large_" + StringUtils.twoDigits(iconIndex);
        } else {
            iconId = "ic_yowindow";
        }

        boolean iconVisible = iconIndex != WeatherIcon.UNSUPPORTED;
        // The drawable is found by name at runtime; Resources.getIdentifier returns 0 when no
        // drawable has that name.
        rv.setImageViewResource(R.id.weather_icon, c.getResources().getIdentifier(iconId, "drawable", c.getPackageName()));
        rv.setViewVisibility(R.id.weather_icon, iconVisible ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(R.id.weather_icon_background, iconVisible ? View.VISIBLE : View.INVISIBLE);
        Location location = this.provider.getLocation();
        String locationTitle;
        // A location without an id has no info to format, so the title falls back to "?".
        if (location.getId() != null) {
            locationTitle = location.getInfo().formatTitle();
        } else {
            locationTitle = "?";
        }

        String windStr;
        // Wind is shown only for weather that is present and not expired; formatWind returns null
        // when the speed is unknown, which also leaves the text empty.
        if (mw.have && !mw.isExpired()) {
            windStr = this.formatWind(mw);
            if (windStr != null) {
                windStr = Platform.translate("Wind") + " " + windStr;
            } else {
                windStr = "";
            }
        } else {
            windStr = "";
        }

        // Two spaces separate the wind text from the location title, and are only added when there
        // is wind text.
        if (!TextUtils.isEmpty(windStr)) {
            windStr = windStr + "  ";
        }

        String top = windStr + locationTitle;
        boolean hasFeelsLike = mw.have && !mw.isExpired();
        String bottom;
        if (hasFeelsLike) {
            bottom = WeatherUtil.formatFeelsLike(mw);
            if (bottom == null) {
                bottom = "";
            }
        } else {
            bottom = "";
        }

        // "No connection" replaces the bottom line only when there is no weather at all and the
        // network is down; expired data while offline keeps an empty line.
        if (!mw.have && !RsSystemContext.getInstance().isNetworkConnected()) {
            bottom = Platform.translate("No connection");
        }

        rv.setTextViewText(R.id.top, top);
        // Each colour is applied only when the scheme defines it; otherwise the layout's own
        // colours stay.
        if (this.colorScheme.primaryTextColor != null) {
            rv.setTextColor(R.id.top, this.colorScheme.primaryTextColor);
        }

        rv.setTextViewText(R.id.bottom, bottom);
        if (this.colorScheme.secondaryTextColor != null) {
            rv.setTextColor(R.id.bottom, this.colorScheme.secondaryTextColor);
        }

        String temperatureStr = WeatherUtil.formatTemperature(mw, false, true);
        // A bare "?" temperature is padded with spaces to " ? ".
        rv.setTextViewText(R.id.temperature, "?".equals(temperatureStr) ? " ? " : temperatureStr);
        if (this.colorScheme.secondaryTextColor != null) {
            rv.setTextColor(R.id.temperature, this.colorScheme.secondaryTextColor);
        }

        if (this.colorScheme.backgroundColor != null) {
            RemoteViewsUtil.setBackgroundColor(rv, R.id.notification_layout, this.colorScheme.backgroundColor);
        }

        // 0 is View.VISIBLE and 8 is View.GONE, so a hidden configure button takes no space.
        rv.setViewVisibility(R.id.configure, this.configureVisible ? 0 : 8);
        Intent configureIntent = new Intent(c, NotificationSettingsActivity.class);
        configureIntent.setFlags(805306368);
        // Fixed request codes 30 and 32 keep the settings and content taps apart from each other
        // and from the forecast cells' codes.
        PendingIntent settingsIntent = PendingIntent.getActivity(c, 30, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.configure, settingsIntent);
        rv.setOnClickPendingIntent(R.id.content, PendingIntent.getActivity(c, 32, yo.activity.AlarmIntents.createMainIntent(c), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Wraps the filled current-weather row in the standard notification frame; configureVisible
     * decides whether its configure button shows.
     */
    public RemoteViews createStandardView() {
        Context c = RsSystemContext.getInstance().getContext();
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.standard_notification_layout);
        RemoteViews view = new RemoteViews(c.getPackageName(), R.layout.notification_layout);
        this.populateViews(view);
        rv.removeAllViews(R.id.notification_container);
        rv.addView(R.id.notification_container, view);
        return rv;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setItemCount(int itemCount) {
        this.forecast.setItemCount(itemCount);
    }

    public void setConfigureVisible(boolean b) {
        this.configureVisible = b;
    }

    /**
     * Returns 0 when no drawable matches the generated temperature icon name.
     */
    public int getIconId() {
        Context c = RsSystemContext.getInstance().getContext();
        String iconName = this.getTemperatureIconName();
        int id = c.getResources().getIdentifier(iconName, "drawable", c.getPackageName());
        return id;
    }

    protected String getTemperatureIconName() {
        MomentWeather mw = this.provider.getMomentModel().weather;
        float temp = mw.temperature.getValue();
        UnitSystemManager usm = UnitSystemManager.getInstance();
        // The raw temperature is taken as being in the "cwf" unit system's temperature unit and
        // converted into the user's current unit, so the icon shows the number the user reads.
        UnitSystem cwfUnitSystem = usm.findUnitSystem("cwf");
        String systemTemperatureUnitName = usm.getUnitSystem().getUnit("temperature");
        String sourceTemperatureUnitName = cwfUnitSystem.getUnit("temperature");
        float tempForUnits = UnitConverter.getInstance().convert(sourceTemperatureUnitName, systemTemperatureUnitName, temp);
        // Expired weather is forced to NaN so it falls through to the generic transparent icon.
        if (mw.isExpired()) {
            tempForUnits = Float.NaN;
        }

        String iconName;
        if (!Float.isNaN(tempForUnits)) {
            int roundTemp;
            // The value is clamped to -60..130 and rounded: 21.6 gives 22, 140 gives 130, -75
            // gives -60, and -3.4 gives -3.
            if (tempForUnits >= 0.0F) {
                if (tempForUnits > 130.0F) {
                    roundTemp = 130;
                }
                else {
                    roundTemp = Math.round(tempForUnits);
                    }
            }
            else if (tempForUnits < -60.0F) {
                roundTemp = -60;
                }
            else {
                roundTemp = Math.round(tempForUnits);
            }

            String roundTempStr;
            // Non-negative values map to "t" plus the number (22 gives "t22"), and negative ones
            // to "t_" plus the absolute value (-3 gives "t_3").
            if (roundTemp >= 0) {
                roundTempStr = Integer.toString(roundTemp);
                iconName = "t" + roundTempStr;
            } else {
                roundTempStr = Integer.toString(Math.abs(roundTemp));
                iconName = "t_" + roundTempStr;
            }
        } else {
            iconName = "ic_yowindow_transparent";
        }

        return iconName;
    }

    /**
     * Returns null when the wind speed is NaN; otherwise builds "<speed>[-<gusts>] <unit>",
     * followed by " Variable" or " (<direction>)" when a direction is known.
     */
    protected String formatWind(MomentWeather mw) {
        Wind wind = mw.wind;
        float windSpeed = wind.speed.getValue();
        if (Float.isNaN(windSpeed)) {
            return null;
        } else {
            UnitSystemManager usm = UnitSystemManager.getInstance();
            String windStr = usm.format("wind_speed", Math.abs(windSpeed), false);
            float gustsSpeed = wind.gustsSpeed.getValue();
            // Gusts are appended only when known and different from the speed by more than 0.01,
            // so equal values print a single number.
            if (!Float.isNaN(gustsSpeed) && Math.abs(Math.abs(windSpeed) - Math.abs(gustsSpeed)) > 0.01D) {
                windStr = windStr + "-" + usm.format("wind_speed", Math.abs(gustsSpeed), false);
            }

            String unit = Units.getPostfix(usm.getUnitSystem().getUnit("wind_speed"));
            windStr = windStr + " " + unit;
            if (wind.direction.variable) {
                windStr = windStr + " " + Platform.translate("Variable");
            } else {
                float windDirection = wind.direction.getValue();
                // An unknown direction returns the speed text without the bracketed part.
                if (Float.isNaN(windDirection)) {
                    return windStr;
                }

                String windDirectionStr = WeatherUtil.formatWindDirection(windDirection, true, false);
                windStr = windStr + " (" + windDirectionStr + ")";
            }
            return windStr;
        }
    }

    protected int getItemRequestCode(int itemIndex) {
        // Offset of 20 keeps hour-cell PendingIntents separate from the low codes used for day
        // cells.
        return itemIndex + 20;
    }

    protected int getNextRequestCode(int itemIndex) {
        // Day cells use itemIndex + 1, so index 0 gets 1 rather than 0.
        return itemIndex + 1;
    }
}
