/*
 * Builds the RemoteViews of a forecast strip from a location's forecast intervals and a live
 * moment model. createRemoteViews splits the intervals that are still running or still to come
 * into today's and one per later day, and works out how many cells fit. It then adds cells in
 * order: the live cell, today's intervals, then days. Each cell gets its text, colours, an icon
 * found by resource name and a pending intent from one of the two factories. The setters take
 * effect on the next createRemoteViews call.
 */
package yo.notification.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.locale.Platform;
import rs.lib.time.TimeUtils;
import rs.lib.util.StringUtils;
import yo.app.R;
import yo.host.HostApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.forecast.ForecastIntentFactory;
import yo.widget.forecast.ForecastItemIntentFactory;

/**
 * The forecast strip of the expanded notification: a live cell for today, cells for the next
 * hours of today and a cell for each following day, as many as fit the width.
 */
public class ForecastViewController {
    public static final int TEXT_COLOR = 0x212121;

    private final Context myContext;
    private final Location myLocation;
    private final MomentModel myMomentModel;
    private final ForecastViewStyle myStyle;
    private final ForecastIntentFactory myDayIntentFactory;
    private final ForecastItemIntentFactory myItemIntentFactory;
    private boolean myIsLiveLocationEnabled;
    private int myWidth;
    /**
     * A count of -1, the default here and for the maximum below, means no limit.
     */
    private int myItemCount = -1;
    private int myMaxItemCount = -1;

    public ForecastViewController(Context context, Location location, MomentModel momentModel, ForecastViewStyle style,
                                  ForecastIntentFactory dayIntentFactory, ForecastItemIntentFactory itemIntentFactory) {
        myContext = context;
        myLocation = location;
        myMomentModel = momentModel;
        myStyle = style;
        myDayIntentFactory = dayIntentFactory;
        myItemIntentFactory = itemIntentFactory;
    }

    /**
     * Live location on, the live cell opens the main screen: the day intent factory reads it.
     */
    public void setLiveLocationEnabled(boolean value) {
        myIsLiveLocationEnabled = value;
    }

    public void setWidth(int width) {
        myWidth = width;
    }

    public void setItemCount(int count) {
        myItemCount = count;
    }

    public void setMaxItemCount(int count) {
        myMaxItemCount = count;
    }

    /**
     * The cell count: the style's, capped by the width, the item count and the maximum.
     */
    private int computeCellCount() {
        int count = myStyle.cellCount;
        if (myWidth > 0 && myStyle.cellWidth > 0) {
            // The live cell takes liveCellWidth and each other cell takes cellWidth, so the +1
            // counts the live cell: width 400, live 100 and cell 60 give 300 / 60 + 1 = 6 cells.
            count = Math.min(count, (myWidth - myStyle.liveCellWidth) / myStyle.cellWidth + 1);
        }
        if (myItemCount >= 0) count = Math.min(count, myItemCount);
        if (myMaxItemCount >= 0) count = Math.min(count, myMaxItemCount);
        // At least one cell, the live one, is always shown.
        return Math.max(count, 1);
    }

    public RemoteViews createRemoteViews() {
        RemoteViews rv = new RemoteViews(myContext.getPackageName(), myStyle.layoutId);
        if (myStyle.backgroundColor != null) {
            rv.setInt(R.id.forecast_layout, "setBackgroundColor", myStyle.backgroundColor);
        }
        // Cells from an earlier build are dropped before new ones are added.
        rv.removeAllViews(R.id.forecast_cells);
        LocationInfo info = myLocation.getInfo();
        ForecastWeather forecast = myLocation.weather.forecast;
        // Without location info or a forecast, the strip keeps only its background and has no
        // cells.
        if (info == null || !forecast.have()) {
            return rv;
        }
        float tz = info.getTimeZone();
        long now = TimeUtils.getCurrentGmt();
        // today is the local day at the location's time zone, and each interval's local start day
        // is compared against it.
        long today = TimeUtils.getDay(TimeUtils.gmtToLocal(now, tz));
        int cellCount = computeCellCount();

        // today: the live cell, then the coming intervals of the day; later days a cell each
        List<WeatherInterval> intervals = forecast.getForecastIntervals();
        List<WeatherInterval> todayItems = new ArrayList<>();
        List<WeatherInterval> days = new ArrayList<>();
        long lastDay = today;
        for (WeatherInterval interval : intervals) {
            // Intervals already over are skipped; one still running is kept.
            if (interval.getEnd() <= now) continue;
            long day = TimeUtils.getDay(TimeUtils.gmtToLocal(interval.getStart(), tz));
            if (day == today) {
                todayItems.add(interval);
            } else if (day != lastDay && TimeUtils.getHours(TimeUtils.gmtToLocal(interval.getEnd(), tz)) >= 12) {
                // the interval that covers the day's noon stands for the day
                days.add(interval);
                // lastDay holds back further intervals of the same day, so each later day gets
                // only its first interval whose local end hour is 12 or more.
                lastDay = day;
            }
        }

        int index = 0;
        // The live cell uses the live moment weather when it has one, else today's first remaining
        // interval, else null, which shows as "?" with no icon.
        MomentWeather live = myMomentModel.weather.have ? myMomentModel.weather : (todayItems.isEmpty() ? null : todayItems.get(0).getWeather());
        addCell(rv, myStyle.liveDayCellLayoutId, index++, true, Platform.translate("Today"), live, now, false, info);
        // Starting at 1 skips today's first interval, which the live cell stands for. The bound
        // cellCount - days.size() keeps room for every day: 6 cells and 4 days leave only index 1
        // for one hourly cell.
        for (int i = 1; i < todayItems.size() && index < cellCount - days.size() && index < cellCount; i++) {
            WeatherInterval interval = todayItems.get(i);
            String title = myStyle.timeVisible ? format("HH:mm", interval.getStart(), tz) : "";
            addCell(rv, myStyle.timeCellLayoutId, index++, false, title, interval.getWeather(), interval.getStart(), true, info);
        }
        // Days fill the cells that remain; when there are more days than cells, the later days are
        // dropped.
        for (int i = 0; i < days.size() && index < cellCount; i++) {
            WeatherInterval interval = days.get(i);
            addCell(rv, myStyle.dayCellLayoutId, index++, false, format("EEE", interval.getStart(), tz), interval.getWeather(), interval.getStart(), false, info);
        }
        return rv;
    }

    private static String format(String pattern, long gmt, float tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.getDefault());
        // The formatter runs in GMT on a time already shifted to local, so it prints the
        // location's clock whatever the device's zone.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(TimeUtils.gmtToLocal(gmt, tz)));
    }

    private void addCell(RemoteViews rv, int layoutId, int index, boolean isLive, String title, MomentWeather weather,
                         long time, boolean isTimeItem, LocationInfo info) {
        RemoteViews cell = new RemoteViews(myContext.getPackageName(), layoutId);
        cell.setTextViewText(R.id.title, title);
        cell.setTextColor(R.id.title, isLive ? myStyle.accentColor : myStyle.textColor);
        String temperature = weather == null ? "?" : WeatherUtil.formatTemperature(weather, false, true);
        cell.setTextViewText(R.id.temperature, temperature);
        cell.setTextColor(R.id.temperature, myStyle.secondaryTextColor != null ? myStyle.secondaryTextColor : myStyle.textColor);
        // Night for the icon is judged at the cell's own time: the interval start, or now for the
        // live cell.
        int iconId = weather == null ? 0 : findIconId(weather, myLocation.isNightAtGmt(time));
        cell.setViewVisibility(R.id.icon, iconId == 0 ? View.INVISIBLE : View.VISIBLE);
        if (iconId != 0) {
            cell.setImageViewResource(R.id.icon, iconId);
        }
        // The first cell never gets a separator.
        boolean separator = myStyle.separatorVisible && index != 0;
        cell.setViewVisibility(R.id.separator, separator ? View.VISIBLE : View.GONE);
        if (separator) {
            cell.setInt(R.id.separator, "setBackgroundColor", myStyle.separatorColor);
        }
        // the main screen reads the tapped day and time as the place's local ones
        long localTime = TimeUtils.gmtToLocal(time, info.getTimeZone());
        // Hour cells and day cells get their intents from different factories; both factories
        // receive the cell index and the live flag.
        PendingIntent intent = isTimeItem
                ? myItemIntentFactory.createItemPendingIntent(index, isLive, info, localTime)
                : myDayIntentFactory.createDayPendingIntent(index, isLive, info, localTime);
        cell.setOnClickPendingIntent(R.id.cell, intent);
        rv.addView(R.id.forecast_cells, cell);
    }

    /**
     * The picture of the style's icon set, "weather_icons_<set>_large_NN", the colour set when the
     * set has none.
     */
    private int findIconId(MomentWeather weather, boolean isNight) {
        int index = HostApp.getInstance().getModel().getWeatherIconPicker().pickForDayTime(weather, isNight);
        // A negative index from the picker means no icon; 0 makes the cell hide its icon.
        if (index < 0) return 0;
        String suffix = "_large_" + StringUtils.twoDigits(index);
        // A camel-case colour name becomes snake case before the lookup; for example, "darkBlue"
        // becomes "dark_blue".
        int id = myContext.getResources().getIdentifier("weather_icons_" + myStyle.iconColorName.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.US) + suffix, "drawable", myContext.getPackageName());
        if (id == 0) {
            // Falls back to the colour set when the style's set has no such picture; the result is
            // 0 if neither exists.
            id = myContext.getResources().getIdentifier("weather_icons_color" + suffix, "drawable", myContext.getPackageName());
        }
        return id;
    }
}
