/*
 * Builds a LayoutPanel that holds a Backdrop and four centred text cells, one per coming day. The
 * cells are made on the first stage add because they need the stage's font styles. Each layout
 * calls layoutCells(), which fills the cells from the shown location's forecast and returns the
 * height the panel takes. A single listener invalidates the panel when the location info or the
 * unit system changes, so the cells are refilled on the next layout.
 */
package yo.app.location.header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.display.text.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.display.ColorRect;
import rs.lib.gl.display.Container;
import rs.lib.gl.ui.LayoutPanel;
import rs.lib.units.UnitSystemManager;

import yo.app.App;
import yo.host.HostApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The forecast under the header: the next days of the shown location, each its weekday and the
 * temperature at its noon, over a dark backdrop; the free edition's limited days show none.
 */
public class ForecastPanel {
    /**
     * Sets the number of cells and is also the divisor for each cell's width.
     */
    private static final int DAY_COUNT = 4;
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    /**
     * The panel's backdrop; with a round top its upper corners are cut in, for the panel that
     * starts the HUD under the stage's header.
     */
    public static class Backdrop extends Container {
        private final ColorRect myBody = new ColorRect();
        private final ColorRect myTop = new ColorRect();
        private boolean myIsRoundTop = false;

        public Backdrop() {
            myBody.setColor(0x000000);
            myBody.setAlpha(0.35f);
            myTop.setColor(0x000000);
            myTop.setAlpha(0.35f);
            addChild(myBody);
            addChild(myTop);
        }

        public void setRoundTop(boolean value) {
            if (myIsRoundTop == value) return;
            myIsRoundTop = value;
            invalidate();
        }

        public boolean isRoundTop() {
            return myIsRoundTop;
        }

        @Override
        protected void doLayout() {
            // The radius is a twelfth of the height, rounded down. For a height of 60 the radius
            // is 5: the top strip is inset 5 on each side and is 5 tall, and the body starts at y
            // 5. With the round top off the radius is 0, the strip is hidden and the body fills
            // the whole backdrop.
            float radius = myIsRoundTop ? (float) Math.floor(getHeight() / 12) : 0;
            myTop.setVisible(radius > 0);
            myTop.setX(radius);
            myTop.setY(0);
            myTop.resize(getWidth() - 2 * radius, radius);
            myBody.setY(radius);
            myBody.resize(getWidth(), getHeight() - radius);
        }
    }

    private final App myApp;
    private final LayoutPanel myPanel;
    private final Backdrop myBackground = new Backdrop();
    private final ArrayList<TextField> myCells = new ArrayList<>();
    /**
     * The same listener serves both signals; it only posts an invalidate, and the texts are
     * rebuilt in layoutCells.
     */
    private final EventListener<Event> onLocationChange = e -> ForecastPanel.this.myPanel.getThreadController().post(() -> ForecastPanel.this.myPanel.invalidate());

    public ForecastPanel(App app) {
        myApp = app;
        myPanel = new LayoutPanel() {
            @Override
            protected void doStageAdded() {
                super.doStageAdded();
                if (myCells.isEmpty()) {
                    for (int i = 0; i < DAY_COUNT; i++) {
                        TextField cell = new TextField(stage.getUiManager().fontStyles.getSmallStyle());
                        cell.alignment = TextField.ALIGN_CENTER;
                        myCells.add(cell);
                        addChild(cell);
                    }
                }
            }

            @Override
            protected void doLayout() {
                // The width stays as the parent set it; only the height comes from the cells.
                setSizeInternal(getWidth(), layoutCells(this), false);
            }
        };
        myPanel.name = "forecastPanel";
        myPanel.addChild(myBackground);
        app.getModel().getLocationInfo().onChange.add(onLocationChange);
        // A change of units re-lays the panel so that the temperatures are formatted in the new
        // unit.
        UnitSystemManager.getInstance().changed.add(onLocationChange);
    }

    public void dispose() {
        myApp.getModel().getLocationInfo().onChange.remove(onLocationChange);
        UnitSystemManager.getInstance().changed.remove(onLocationChange);
        if (myPanel.parent != null) {
            myPanel.parent.removeChild(myPanel);
        }
        myPanel.dispose();
    }

    public LayoutPanel getPanel() {
        return myPanel;
    }

    public Backdrop getBackground() {
        return myBackground;
    }

    /**
     * Places the day cells across the panel's width; the height they need.
     */
    private float layoutCells(LayoutPanel panel) {
        // Before a stage exists the scale is 1, which gives a padding of 8.
        float scale = panel.stage == null ? 1 : panel.stage.getUiManager().dpiScale;
        float padding = (float) Math.floor(8 * scale);
        float width = panel.getWidth();
        Location location = myApp.getModel().getLocation();
        ForecastWeather forecast = location == null || location.weather == null ? null : location.weather.forecast;
        // the location's days: the start of its today in its local time, each next day at its noon
        long zone = Math.round(myApp.getModel().getMomentModel().moment.getTimeZone() * 3600000d);
        // The current time is shifted into local time and floored to a whole day. floorDiv rounds
        // down even for negative values; for example, 1.5 days of shifted milliseconds gives a
        // today of 1 day.
        long today = Math.floorDiv(System.currentTimeMillis() + zone, DAY_MS) * DAY_MS;
        // the free edition shows no forecast from this many days ahead on (-1: all days)
        int limitedDays = HostApp.geti().getModel().getLicenseManager().getLimitedDaysCount();
        // noon holds local-shifted milliseconds, so formatting it in GMT yields the location's
        // local weekday.
        SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        float cellWidth = width / DAY_COUNT;
        float height = 0;
        for (int i = 0; i < myCells.size(); i++) {
            TextField cell = myCells.get(i);
            // Cell i is noon on day i+1 after today. Cell 0 is today + 1.5 DAY_MS, which is
            // tomorrow's noon.
            long noon = today + (i + 1) * DAY_MS + DAY_MS / 2;
            // The zone shift is undone to get the real GMT instant that the forecast is looked up
            // by.
            long gmt = noon - zone;
            String temperature = "?";
            // A limitedDays of 3 fills cells 0 and 1 (days 1 and 2), while cells 2 and 3 keep "?".
            // A cell also shows "?" when there is no forecast or no weather at that instant.
            if (forecast != null && forecast.have() && (limitedDays == -1 || i + 1 < limitedDays)) {
                MomentWeather weather = forecast.findWeatherForGmt(gmt);
                if (weather != null) {
                    temperature = WeatherUtil.formatTemperature(weather, false);
                }
            }
            cell.setText(format.format(new Date(noon)) + "\n" + temperature);
            cell.setMaxWidth(cellWidth);
            // With a width of 1000, each cell is 250 wide and the cells start at x 0, 250, 500 and
            // 750.
            cell.setX((float) Math.floor(i * cellWidth));
            cell.setY(padding);
            height = Math.max(height, cell.getHeight());
        }
        // The height is the tallest cell plus the padding above and below, rounded down.
        height = (float) Math.floor(height + 2 * padding);
        myBackground.setSize(width, height);
        // The backdrop is validated at once so that its parts match the new size during this same
        // layout.
        myBackground.validate();
        return height;
    }
}
